/*
 * Authenticates one user against the database by holding a live JDBC connection opened with that
 * user's own credentials. init opens the connection, lets MXUtil set the database type and schema,
 * builds the account and adds its groups, and only then stores the username and password. Each
 * later credential request opens a new test connection with a username/password pair; if it
 * succeeds, that connection replaces the held one and the pair replaces the stored one. The
 * connection and the stored pair therefore always change together, and both stay as they were when
 * a test fails.
 */
import com.cognos.CAM_AAA.authentication.IBiBusHeader;
import com.cognos.CAM_AAA.authentication.ICredential;
import com.cognos.CAM_AAA.authentication.ITrustedCredential;
import com.cognos.CAM_AAA.authentication.ReadOnlyDisplayObject;
import com.cognos.CAM_AAA.authentication.SystemRecoverableException;
import com.cognos.CAM_AAA.authentication.TextNoEchoDisplayObject;
import com.cognos.CAM_AAA.authentication.UnrecoverableException;
import com.cognos.CAM_AAA.authentication.UserRecoverableException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * MXVisa extends Visa but implements the remaining methods in a manner specific 
 * to the MAXIMO database.
 *
 */
public class MXVisa extends Visa
{
    /**
     * Opened in init, replaced by each successful validateConnection and closed in destroy.
     */
    private Connection connection;
    private String connectionString;
    /**
     * Set only once init succeeds or a validation passes, so they always match the credentials
     * that opened the current connection.
     */
    private String username;
    private String password;

    public MXVisa()
    {
        super();
    }

    public void init(
    		MXCSP csp, 
            String connectionString,
            String username,
            String password,
            MXDriver driver,
            log4jLoader log )
   	throws UnrecoverableException                    
    {
    	log4jLoader.info( "MXVisa INIT Method" );
    	
        this.connectionString = connectionString;
        log4jLoader.info( "connectionString: " + this.connectionString );
        try
        {
            // The username and password parameters are used here directly, because the fields are
            // not assigned until the lookups below have succeeded.
            connection = MXDriver.driver.getConnection( this.connectionString, username, password );

            // initialize database specific settings
            MXUtil.setDBProperties( connection, MXDriver.driver );

            // The account must exist before updateMembership runs, since group names there are
            // stored under the account's content locale.
            super.init( MXUtil.createAccount( MXDriver.driver, connection, csp ) );

            MXUtil.updateMembership( MXDriver.driver, connection, this );
            
            this.username = username;
            this.password = password;

        }
        catch ( SQLException e )
        {
        	log4jLoader.info( "MXVisa SQL Exception: " + e.toString() );
            try
            {
                // The connection may still be null if getConnection itself threw; closing a
                // half-set-up connection keeps it from staying open after init fails.
                if ( connection != null )
                    connection.close();
            }
            catch ( SQLException ce )
            {
            }
            throw new UnrecoverableException(
                "Connection Error",
                "Database connection failure. Reason: " + MXDriver.getSqlExceptionDetails( e ) );
        }
    }

    public void destroy()
    throws UnrecoverableException
    {
        try
        {
            // If close throws, super.destroy is never reached and the error is rethrown as
            // unrecoverable.
            connection.close();
        }
        catch ( SQLException e )
        {
            throw new UnrecoverableException(
                "Disconnection Error",
                "Database connection failure. Reason: " + MXDriver.getSqlExceptionDetails( e ) );
        }

        super.destroy();
    }

    public Connection getConnection()
    {
        return connection;
    }

    /**
     * 
     * A private method used to test if a username/password is valid by
     * trying to connect to the database using the provided credentials. If
     * successful then the conenction is updated to reflect the username and
     * password.  
     * 
     */          
    private boolean validateConnection(
    	String username,
        String password )
    {
        // Returns true only when the pair can open a connection; any SQLException is printed and
        // yields false, leaving the current connection and fields untouched.
        boolean success = false;
        Connection testConnection = null;

        try
        {
            testConnection = MXDriver.driver.getConnection( connectionString, username, password );

            // if the above didn't throw an exception, then everything is ok
            success = true;

            // if success, then update the connection member
            try
            {
                // The old connection is closed before the swap, so it is not left open once its
                // reference is lost; a failure to close is printed and the swap still happens.
                connection.close();
            }
            catch ( SQLException ce )
            {
                ce.printStackTrace();
            }
            connection = testConnection;
            this.username = username;
            this.password = password;

        }
        catch ( SQLException e )
        {
        	e.printStackTrace();
        }

        return (success);
    }

    /**
     * 
     * @see Visa#generateCredential(IBiBusHeader)
     *
     */    
    public ICredential generateCredential(IBiBusHeader biBusHeader)
    throws UserRecoverableException, SystemRecoverableException, UnrecoverableException
    {
        // Revalidates the stored pair, so the credential is issued only while it can still open a
        // connection.
        if ( validateConnection( username, password ) )
        {
            Credential credential = new Credential();
            credential.addCredentialValue( "username", username );
            credential.addCredentialValue( "password", password );
            return credential;
        }
        else
        {
            throw new UnrecoverableException(
                "Could not generate credentials for the user.",
                "Visa contains invalid credentials." );
        }
    }

    /**
     * 
     * @see Visa#generateTrustedCredential(IBiBusHeader)
     *
     */    
    public ITrustedCredential generateTrustedCredential(IBiBusHeader biBusHeader)
        throws com.cognos.CAM_AAA.authentication.UserRecoverableException,
        SystemRecoverableException,
        UnrecoverableException
    {
        boolean validated = false;
        String[] tempUsername = null;
        String[] tempPassword = null;

        tempUsername = biBusHeader.getCredentialValue( "username" );
        tempPassword = biBusHeader.getCredentialValue( "password" );
        // Form fields are read only when both header credential values are missing; if just one is
        // missing, the stored pair is revalidated instead.
        if ( tempUsername == null && tempPassword == null )
        {
            tempUsername = biBusHeader.getFormFieldValue( "CAMUsername" );
            tempPassword = biBusHeader.getFormFieldValue( "CAMPassword" );
        }

        // A supplied pair is tested only if it holds exactly one username, equal to the visa's,
        // and exactly one password. For example, header username u1 with password p2 on a visa for
        // u1 tests p2, and on success the trusted credential carries p2, because
        // validateConnection has replaced the fields.
        if ( tempUsername != null && tempUsername.length == 1 && tempUsername[0].equals( username )
            && tempPassword != null && tempPassword.length == 1 )
        {
            if ( validateConnection( tempUsername[0], tempPassword[0] ) )
            {
                validated = true;
            }
        }
        else
        {
            // if no matching username/password pair was supplied, then
            // the username/password of the visa is validated again.

            if ( validateConnection( this.username, this.password ) )
            {
                validated = true;
            }
        }

        if ( validated )
        {
            TrustedCredential trustedCredential = new TrustedCredential();
            trustedCredential.addCredentialValue( "username", this.username );
            trustedCredential.addCredentialValue( "password", this.password );
            return (trustedCredential);
        }
        else
        {
            // The read-only user field shows the visa's username, and the field names match the
            // form fields read above, so the user's retry returns through that fallback.
            String errorMessage = "Please type your credentials for authentication.";
            String displayName = "The provided credentials are invalid.";
            UserRecoverableException uex = new UserRecoverableException( errorMessage, displayName );

            // add fields to the GUI for user to type in user name and
            // password

            uex.addDisplayObject( new ReadOnlyDisplayObject( "User ID:", "CAMUsername", username ) );
            uex.addDisplayObject( new TextNoEchoDisplayObject( "Password:", "CAMPassword" ) );

            throw (uex);
        }
    }

}
