/*
 * Acts as a namespace authentication provider. init reads a data source properties file and
 * configures the shared MXDriver; logon turns header credentials or a validated token into an
 * MXVisa; logoff destroys that visa; and search turns a one-step search expression into an SQL
 * condition that MXUtil runs. The driver's fields are static, so the database user and password
 * loaded in init are what logon hands to the visa after a successful token check, and the token
 * and user ID set during logon are shared by every caller. init must run before logon or search,
 * since it sets authenticationURL and connectionString.
 */
import com.cognos.CAM_AAA.authentication.IBiBusHeader;
import com.cognos.CAM_AAA.authentication.IBiBusHeader2;
import com.cognos.CAM_AAA.authentication.INamespaceAuthenticationProvider2;
import com.cognos.CAM_AAA.authentication.INamespaceConfiguration;
import com.cognos.CAM_AAA.authentication.IQuery;
import com.cognos.CAM_AAA.authentication.IQueryResult;
import com.cognos.CAM_AAA.authentication.ISearchExpression;
import com.cognos.CAM_AAA.authentication.ISearchFilter;
import com.cognos.CAM_AAA.authentication.ISearchStep;
import com.cognos.CAM_AAA.authentication.IVisa;
import com.cognos.CAM_AAA.authentication.QueryResult;
import com.cognos.CAM_AAA.authentication.SystemRecoverableException;
import com.cognos.CAM_AAA.authentication.UnrecoverableException;
import com.cognos.CAM_AAA.authentication.UserRecoverableException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Properties;

public class MXCSP extends Namespace implements INamespaceAuthenticationProvider2 {

	private String	connectionString;
	/**
	 * If the property is missing this stays null, and no request URL can equal it in logon.
	 */
	private String	authenticationURL;
	log4jLoader log = new log4jLoader();
	/**
	 * Calls go through its static driver field, whose values are shared by every MXDriver.
	 */
	MXDriver driverObj = new MXDriver();
	
	public MXCSP() {
		super();
	}

	public void init( INamespaceConfiguration provider ) throws UnrecoverableException {
		super.init( provider );
		addName( Locale.getDefault(), provider.getDisplayName() );
		try {
			
			log.info("MXCSP INIT Method");
			String location = provider.getInstallLocation();
			String configPath = location + "/configuration";

			// The file sits under the install location's configuration directory; a missing file
			// or a failed load ends in the catch below as an UnrecoverableException.
			File properties = new File(configPath, "mxcognosdatasources.properties");
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(properties)) {
				p.load(in);
			}
			String driver = p.getProperty("maximoDataSource.driver");
			String url = p.getProperty("maximoDataSource.url");
			String username = p.getProperty("maximoDataSource.username");
			String password = p.getProperty("maximoDataSource.password");
			String schemaOwner = p.getProperty("maximoDataSource.schemaowner");
			authenticationURL = p.getProperty("maximoDataSource.authenticationurl");

			// The driver class is loaded before the URL is probed, and the probe runs with no user
			// or password.
			driverObj.driver.setDriver(driver);
			driverObj.driver.setUserName(username);
			driverObj.driver.setPassword(password);
			driverObj.driver.checkDbConnection(url);
			driverObj.driver.setSchemaOwner(schemaOwner);
			connectionString = url;
			
			log.info("driver: " + driver);
			log.info("username: " + username);
			log.info("password: ********");
			log.info("schema owner: " + schemaOwner);
			log.info("url: " + url);

		} catch (Exception e) {
			log.info("Provider initilization failure. Reason: " + e.toString());
			throw new UnrecoverableException("Configuration Error", "Provider initialization failure. Reason: " + e.toString());
		}
	}

	// A method to format (the human readable details of) the incoming exception.
	private static String getErrorDetails(UnrecoverableException ee) {
		// Builds one text block in a byte buffer through a PrintStream: the exception class, each
		// message on its own line, a blank line, then the stack trace.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		String exceptionName = ee.getClass().getName();
		ps.println(exceptionName + " : ");
		String[] emsgs = ee.getMessages();
		for (int i = 0; i < emsgs.length; i++) {
			ps.println(emsgs[i]);
		}
		ps.println();
		ee.printStackTrace(ps);
		ps.close();
		return baos.toString();
	}

	// A method to capture the incoming soap:header data to authenticate the user (via Token)
	public IVisa logon( IBiBusHeader2 header ) throws UserRecoverableException, SystemRecoverableException, UnrecoverableException {
		String[] tokenValue = null;
		String[] userValue = null;
		String[] userName = null;
		String[] password = null;
		String[] urlValue = null;
		String url = null;
		
		// Get the token, user id and authentication url from the incoming form fields.
		tokenValue = header.getFormFieldValue("__mxtoken");
		userValue = header.getFormFieldValue("__userid");
		urlValue = header.getFormFieldValue("__authenticationURL"); 

		// The URL field wins; otherwise mxserverurl gets /maxrest appended, so a value X becomes
		// X/maxrest, and with neither field url stays null.
		if (urlValue == null){
			// fall back to the Maximo server url
			urlValue = header.getFormFieldValue("mxserverurl");
			if (urlValue != null){
				url = urlValue[0] + "/maxrest";
			}
		} else {
			url = urlValue[0];
		}
		
		// Trusted credentials are tried first; the plain ones are read only when both of these are
		// null, so if just one trusted value is present neither is replaced and logon ends in the
		// failure branch.
		userName = header.getTrustedCredentialValue("username");
		password = header.getTrustedCredentialValue("password");

		// no trusted credentials, try the plain credentials
		if (userName == null && password == null){
			userName = header.getCredentialValue("username");
			password = header.getCredentialValue("password");
		}

		// no credentials at all: validate the mxtoken and userid instead
		if (userName == null && password == null){
			if (tokenValue == null || userValue == null){
				log.info("mxtoken or userid were null; cannot authenticate the maximo user.");
			} else {
				driverObj.driver.setMXToken(tokenValue[0]);
				driverObj.driver.setUserID(userValue[0]);
				log.info("mxtoken: ********");
				log.info("userid: " + userValue[0]);

				// The request goes out only if the submitted URL equals the configured one
				// exactly, including case and any trailing slash.
				if (url == null || !url.equals(authenticationURL)) {
					log.info("Error: Maximo authentication url is null or not the configured one, cannot authenticate the maximo user.");
				} else {
					try {

						//then make the post with arguments mxtoken and userid
						log.info("Attempting to validate token using Maximo authentication URL: " + url);
						MXTokenValidator tokenValidator = new MXTokenValidator();

						if (tokenValidator.postIt(userValue[0], tokenValue[0], url)){
							// On success the visa is built from the database account loaded in
							// init, not from anything the user sent.
							userName = driverObj.driver.getUserName();
							password = driverObj.driver.getPassword();
							log.info("Token validation successful");
							log.info("username: " + userName[0]);
							log.info("password: ********");
						} else {
							log.info("Token validation failed");
						}

					}catch(IOException ioe){
						log.info("Error: " + ioe.toString());
					}
				}

			}
		} 

		// Only the first value of each array is used, with surrounding whitespace trimmed; a visa
		// failure becomes a UserRecoverableException carrying the formatted details.
		if (userName != null && password != null){
			try {
				log.info("Creating Visa...");
				MXVisa visa = new MXVisa();
				visa.init( this, connectionString, userName[0].trim(), password[0].trim(), driverObj, log);
				log.info("Visa Created!");
				return visa;
			}  catch (UnrecoverableException e) {
				String errmsg = getErrorDetails(e); 
				log.info("Error: "+e.toString());
				throw new UserRecoverableException("You can only access this namespace from a valid Maximo session.", errmsg);
			}	 
		}else {
			log.info("Username or Password is null!");
			throw new UserRecoverableException("You can only access this namespace from a valid Maximo session.", "The provided credentials are invalid.");
		}
	}

	/**
	 * Perform logoff operation.
	 */
	public void logoff( IVisa visa, IBiBusHeader context ) {
		try {
			// Any failure, including a visa that is not an MXVisa, is logged and printed and never
			// propagated.
			MXVisa v = (MXVisa) visa;
			v.destroy();
		}catch (Exception e) {
			log.info("Error: " + e.toString());
			e.printStackTrace();
		}
	}
	public IQueryResult search( IVisa visa, IQuery query ) throws UnrecoverableException {
		MXVisa v = (MXVisa) visa;

		QueryResult qr = new QueryResult();

		try{
			ISearchExpression searchExpr = query.getSearchExpression();
			String objectID = searchExpr.getObjectID();
			ISearchStep[] steps = searchExpr.getSteps();

			if (steps.length != 1) {
				throw new UnrecoverableException("Internal Error", "Invalid search expression. Multiple steps is not supported for this namespace.");
			}

			StringBuffer condition = new StringBuffer();
			int axis = steps[0].getAxis();
			ISearchFilter filter = steps[0].getPredicate();

			// Axes 7 and 5 share the self and account handling; with no object ID, axis 7 returns
			// just the namespace itself when it passes the filter, while axis 5 also runs the
			// filter's SQL condition.
			switch (axis) {

			case 7:
			case 5:

				// search group, user, account self
				if (objectID == null) {
					// only return Self if it matches the filter
					if (filter == null || matchesFilter(filter))
						qr.addObject(this);

					if (axis == 7)
						return qr;

					condition.append(MXUtil.getSqlCondition(filter));
				}

				else if (objectID.startsWith("u:")
						&& objectID.equals(v.getAccount().getObjectID())) {
					// only return the Account if it matches the filter
					if (filter != null && !matchesFilter(filter))
						return qr;

					// Fetch the Account and return only that object
					qr.addObject(v.getAccount());
					// Matching the visa's own account ends the search here, with no database
					// query.
					return qr;
				}
				else if (objectID.startsWith("u:") || objectID.startsWith("g:")) {
					// add the ObjectID & filter equivalent to the sql
					// predicate expression
					String oid = objectID.substring(2); // skip prefix
					// For example g:42 with a filter condition C gives C AND gid = 42, and with an
					// empty condition just gid = 42; an object ID with any other prefix leaves the
					// condition empty.
					condition.append(MXUtil.getSqlCondition(filter));

					if (condition.length() > 0)
						condition.append(" AND ");

					if (objectID.startsWith("u:"))
						condition.append("uid = " + oid);
					else if (objectID.startsWith("g:"))
						condition.append("gid = " + oid);
				}
				break;

			default:
				// for other cases add predicate equivalent SQL expression to the
				// condition
				condition.append(MXUtil.getSqlCondition(filter));
				break;
			}

			// Every path that breaks out of the switch ends here, where MXUtil runs the condition
			// against the visa's connection and fills qr.
			MXUtil
			.query(driverObj.driver, v.getConnection(), condition.toString(), query.getQueryOption(), query
					.getProperties(), query.getSortProperties(), qr, this);

		}catch (Exception e) { 
			log.info("Error: " + e.toString());
			e.printStackTrace();
			// An UnrecoverableException, such as the step-count check, is rethrown as is; anything
			// else is wrapped.
			throw e instanceof UnrecoverableException ? (UnrecoverableException) e
					: new UnrecoverableException("Internal Error", "Search failure. Reason: " + e.toString());
		}

		return qr;
	}
}
