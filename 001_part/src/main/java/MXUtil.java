import com.cognos.CAM_AAA.authentication.INamespace;
import com.cognos.CAM_AAA.authentication.IQueryOption;
import com.cognos.CAM_AAA.authentication.ISearchFilter;
import com.cognos.CAM_AAA.authentication.ISearchFilterConditionalExpression;
import com.cognos.CAM_AAA.authentication.ISearchFilterFunctionCall;
import com.cognos.CAM_AAA.authentication.ISearchFilterRelationExpression;
import com.cognos.CAM_AAA.authentication.ISortProperty;
import com.cognos.CAM_AAA.authentication.QueryResult;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Vector;

/**
 * A utility class use for database independent methods which doesn't require
 * database specific implementations
 *
 */

public class MXUtil
{

    public static final String DBTYPE_ORACLE = "ORACLE";
    public static final String DBTYPE_SQLSERVER = "SQLSERVER";
    public static final String DBTYPE_DB2 = "DB2";

    /**
     * 
     * set the DBType based on the metadata and, for Oracle and DB2, set the
     * session schema to the configured schema owner
     * 
     */
    public static void setDBProperties( Connection connection, MXDriver driver )
        throws SQLException
    {
    	log4jLoader log = new log4jLoader();  // initializes logging
    	
        DatabaseMetaData dmd = connection.getMetaData();
        String productName = dmd.getDatabaseProductName().toUpperCase();
        String dbType = "";
        boolean isDB2 = false;
        boolean isOracle = false;
        if ( productName.toUpperCase().indexOf( "ORACLE" ) >= 0 )
        {
            dbType = DBTYPE_ORACLE;
            isOracle = true;
        }
        else if ( productName.toUpperCase().indexOf( "MICROSOFT" ) >= 0 )
        {
            dbType = DBTYPE_SQLSERVER;
        }
        else if ( productName.toUpperCase().indexOf( "DB2" ) >= 0 )
        {
            dbType = DBTYPE_DB2;
            isDB2 = true;
        }
        MXDriver.setDBType( dbType );

        try
        {
            if ( isOracle || isDB2 )
            {
                String schemaOwner = MXDriver.getSchemaOwner();
                if ( schemaOwner != null &&
                     schemaOwner.trim().length() > 0 )
                {
                    String sqlSchema = "alter session set current_schema = " + schemaOwner;
                    if ( isDB2 )
                    {
                        sqlSchema = "set current schema " + schemaOwner;
                    }
                    log.info( sqlSchema );
                    driver.execute( connection, sqlSchema );
                }
            }
        }
        catch ( Exception e )
        {
            log.info( "Unable to set schema on session: " + e.getMessage() );
        }
    }

    /**
     * Creates a CAM Account
     * 
     * Retrieves a resultset (a collection but not a query) from the database
     * via the driver requesting the userid which is Returned to us by
     * the getUserID() method.
     * 
     */
    public static Account createAccount(
        MXDriver driver,
        Connection connection, 
        INamespace namespace )
    throws SQLException
    {
    	
        String userName = MXDriver.getUserID();

        if ( userName != null )
        {
            String accountID = "u:" + userName;
            Account account = new Account( accountID );
            getAccountProperties( driver, connection, account );
            return account;
        }
        else
            return null;
    }

    private static String getSingleStringResult(Vector result )
    {
        if ( result.size() == 2 )
        {
            Vector row = (Vector)result.elementAt( 1 );
            if ( row.size() == 1 )
            {
                return (String)row.elementAt( 0 );
            }
        }
        return null;
    }

    private static String getValueFromResult(
        Vector result,
        String columnName )
    {
        if ( result.size() > 1 )
        {
            Vector headRow = (Vector)result.elementAt( 0 ); // vector of header
            for ( int i = 0; i < headRow.size(); i++ )
            {
                String header = (String)headRow.elementAt( i );
                if ( columnName.compareToIgnoreCase( header ) == 0 )
                {
                    Vector dataRow = (Vector)result.elementAt( 1 );
                    return (String)dataRow.elementAt( i );
                }
            }
        }
        return null;
    }

    /**
     * 
     * doubles single quotes so the value can be placed inside an SQL string literal
     *
     */
    private static String escapeQuotes( String value )
    {
        if ( value == null )
        {
            return null;
        }
        return value.replace( "'", "''" );
    }

    /**
     * 
     * user account properties acquisition
     *
     */
    public static void getAccountProperties(
        MXDriver driver,
        Connection connection,
        Account account )
    throws SQLException
    {
        log4jLoader log = new log4jLoader();  // initializes logging
        
        String userName = MXDriver.getUserID();
        account.setUserName( userName );
        
        log.info( "username: " + userName );
        
        String sql = "select locale from person where personid = '" + escapeQuotes( userName ) + "'";

        String localeID = getSingleStringResult( driver.query( connection, sql ) );

        if ( localeID == null || "".equals( localeID ) )
        {
            localeID = Locale.getDefault().toString();
        }

        String[] localeParts = localeID.split( "_" );
        Locale locale = new Locale( localeParts[0], localeParts.length > 1 ? localeParts[1] : "" );
        
        account.setProductLocale( locale );
        account.setContentLocale( locale );

        account.addName( locale, userName );
        
    } // getAccountProperties()

    private static Locale getLocale( String localeID )
    {
        if ( localeID != null )
        {
            switch ( new Integer( localeID ).intValue() )
            {
                case 1028:
                    return Locale.TRADITIONAL_CHINESE;
                case 1031:
                    return Locale.GERMAN;
                case 1033:
                    return Locale.US;
                case 1036:
                    return Locale.FRENCH;
                case 1041:
                    return Locale.JAPANESE;
                case 1042:
                    return Locale.KOREAN;
                case 2052:
                    return Locale.SIMPLIFIED_CHINESE;
                case 2057:
                    return Locale.UK;
            }
        }
        return Locale.ENGLISH;
    }

    /**
     * 
     * updates group membership
     *
     */
    public static void updateMembership(
        MXDriver driver,
        Connection connection,
        MXVisa visa )
    throws SQLException
    {
    	log4jLoader log = new log4jLoader();  // initializes logging
    	
        log.info( "userID: " + MXDriver.getUserID() );     
        
        Vector inresult = driver.query( connection, "select groupname from groupuser where userid = '" + escapeQuotes( MXDriver.getUserID() ) + "'" );
        if ( inresult.size() > 1 )
        {
            for ( int loop = 1; loop < inresult.size(); ++loop )
            {
                String groupName = (String)((Vector)inresult.elementAt( loop )).elementAt( 0 );
                String max_security = "1";
                if ( "1".compareTo( max_security ) == 0 )
                {
                    Group group = new Group( "g:" + groupName );
                    group.addName( visa.getAccount().getContentLocale(), groupName );
                    visa.addGroup( group );
                }
            }
        }
    }


    /**
     * 
     * search group method - queries userid as (group) members
     *
     */
    public static void queryMembers(
        MXDriver driver,
        Connection connection,
        ISortProperty[] sortList,
        Group group,
        INamespace namespace)
    throws SQLException
    {
    	log4jLoader log = new log4jLoader();  // initializes logging
    	
        //
        // Construct the SQL statement.
        //
        StringBuffer sql = new StringBuffer();

        String groupID = group.getObjectID();
        if ( groupID == null )
        {
            return;
        }
        log.info( "groupID: " + groupID );
        
        String strippedGroupID = groupID.substring( 2 );
        log.info( "groupID: " + strippedGroupID );
        
        sql.append( "select userid from groupuser where groupname = '" + escapeQuotes( strippedGroupID ) + "'" );
        
        log.info( "select userid from groupuser where groupname = '" + strippedGroupID + "'" );

        Vector queryResult = driver.query( connection, sql.toString() );

        if ( queryResult.size() > 1 )
        {
            for ( int i = 1; i < queryResult.size(); ++i )
            {
                Vector row = (Vector)queryResult.elementAt( i );
                String id = (String)row.elementAt( 0 );
                String name = (String)row.elementAt( 0 );
                
                log.info( "adding User: " + id );

                String accountID = "u:" + id;
                Account account = new Account( accountID );
                account.addName( Locale.getDefault(), name );
                account.setUserName( name );
                group.addMember( account );
            }

        } // add members

    } // queryMembers()

    /**
     * 
     * search account method
     * 
     */
    public static void query(
        MXDriver driver,
        Connection connection,
        String conds,
        IQueryOption option,
        String[] attrs,
        ISortProperty[] sortList,
        QueryResult queryResult,
        INamespace namespace )
    throws SQLException
    {
        StringBuffer sql = new StringBuffer();
        String[] params = new String[0];
        log4jLoader log = new log4jLoader();  // initializes logging
        
        if ( conds.length() > 0 )
        {
            log.info( "SQL Condition: " + conds );
        }

        // check if query is for a specific id
        if ( conds.indexOf( "uid =" ) > -1 )
        {
            params = new String[] { conds.substring( conds.indexOf( "uid =" ) + 6 ) };
            sql.append( "select userid as name, 'user' as type from maxuser where maxuser.userid = ?" );
        }
        else if ( conds.indexOf( "gid =" ) > -1 )
        {
            params = new String[] { conds.substring( conds.indexOf( "gid =" ) + 6 ) };
            sql.append( "select groupname as name, 'group' as type from maxgroup where maxgroup.groupname = ?" );
        }
        else // query all
        {
            boolean alias = needsAlias( MXDriver.getDBType() );
            sql.append( "select name, type from " );
            sql.append( "(select userid as name, 'user' as type from maxuser " );
            sql.append( "union all " );
            sql.append( "select groupname as name, 'group' as type from maxgroup" );
            sql.append( ") " );
            if ( alias )
            {
                sql.append( " as all_types " );
            }

            // if the query nees where conditions..
            if ( conds.length() > 0 )
            {
                sql.append( "where " ).append( conds );
            }
        }

        log.info( "SQLStatement " + sql );

        // grab the max count to display and skip count to skip this many entries
        // to support the batch concept
        long count = 0, maxCount = option.getMaxCount(), skipCount = option.getSkipCount();

        // add the sort info
        String orderByStr = new String();
        int order;
        if ( sortList != null )
        {
            for ( int i = 0; i < sortList.length; i++ )
            {
                ISortProperty sort = sortList[i];
                String attrName = sort.getPropertyName();
                String sortorder = "ASC";

                // check if requested to sort by name attr
                order = attrName.compareTo( "name" );
                if ( order == 0 )
                {
                    // separate sort by statements by comma
                    if ( orderByStr.length() > 0 )
                    {
                        orderByStr = orderByStr + ", ";
                    }
                    orderByStr = orderByStr + "name";

                    // check if sort is requested in descending order
                    if ( sort.getSortOrder() == 0 )
                    {
                        orderByStr = orderByStr + " " + sortorder;
                    }
                    else
                    {
                        orderByStr = orderByStr + " DESC";
                    }
                }
            }
            // check if any orderbys were requested. if yes add them to the query
            if ( orderByStr.length() > 0 )
            {
                sql.append( "ORDER BY " );
                sql.append( orderByStr );
            }
        }

        // query and put the results into a Java Vector
        Vector resultRows = driver.query( connection, sql.toString(), params );

        // if there were query results perform the process
        if ( resultRows.size() > 1 )
        {
            // for each returned row
            for ( int i = 1, added = 0; i < resultRows.size(); ++i )
            {
                // get row from query results vector
                Vector row = (Vector)resultRows.elementAt( i );

                // check if valid row (i.e. has user or group in field 1)
                boolean userResultType = ((String)row.elementAt( 1 )).compareTo( "user" ) == 0;
                boolean groupResultType = ((String)row.elementAt( 1 )).compareTo( "group" ) == 0;

                // if valid row
                if ( userResultType || groupResultType )
                {
                    // skip entries until the skip count used for batching is reached
                    if ( count++ >= skipCount )
                    {
                        // the skip/max count question, describe by the query api's
                        if ( added >= maxCount && maxCount != -1 )
                        {
                            return;
                        }
                        added++;

                        // get the id field, the 1st field in the vector
                        String id = (String)row.elementAt( 0 );
                        String name = (String)row.elementAt( 0 );

                        // if the row is user type create a user account object.. add
                        // the id & name.. other optional properties could be set and
                        // added as well..
                        // then add the account to the query result
                        if ( userResultType )
                        {
                            String accountID = "u:" + id;
                            Account account = new Account( accountID );
                            account.addName( Locale.getDefault(), name );
                            account.setUserName( name );
                            queryResult.addObject( account );
                        }
                        else if ( groupResultType )
                        {
                            // if the row is group type create a user group object.. add
                            // the id & name.. other optional properties could be set and
                            // added as well..

                            // then add the group to the query result
                            String groupID = "g:" + id;
                            Group group = new Group( groupID );
                            group.addName( Locale.getDefault(), name );

                            // queries membership of the group from the groupuser table
                            queryMembers( driver, connection, sortList, group, namespace );

                            queryResult.addObject( group );
                        }

                    } // batch entry

                } // valid result row

            } // for each result

        }

    } // query()

    /**
     * 
     * escapes the like wildcards '%' and '_' and the escape character '!' with
     * a '!' prefix, doubles single quotes and upper-cases the result
     *
     */
    public static String escapeSpecialChars( String in )
    {
        StringBuffer buff = new StringBuffer( in );

        for ( int i = 0; i < buff.length(); /**/ )
        {
            switch ( buff.charAt( i ) )
            {
                case '%':
                case '_':
                case '!':
                    buff.insert( i, '!' );
                    i += 2;
                    break;
                case '\'':
                    buff.insert( i, '\'' );
                    i += 2;
                    break;
                default:
                    i++;
            }
        }

        return (buff.toString().toUpperCase());
    }

    /**
     * 
     * This function converts the ISearchFilter object's filter structure
     * to a SQL where clause string to query the directory
     * 
     * Each filter object extends from the ISearchFilter base interface
     * in which it determines the filter operation that needs to be done
     * based on the filter itself.
     * <P>
     * The following are the types of filter classes:
     * <P>
     * 
     * ISearchFilterConditionalExpression (and, or) <BR> ISearchFilterFunctionCall
     * (contains, starts-with, ends-with) <BR> ISearchFilterRelationExpression (=,
     * !=, <>, <, >, <=, >=)
     * 
     */
    public static String getSqlCondition( ISearchFilter filter )
    {
        StringBuffer buff = new StringBuffer();
        if ( filter != null )
        {
            switch ( filter.getSearchFilterType() )
            {
                //
                // Relation. Might be the base level of the filter
                //
                case 1:
                {
                    // cast the specific class type
                    ISearchFilterRelationExpression rExpr = (ISearchFilterRelationExpression)filter;

                    // pull out the information out of the filter
                    String attrName = rExpr.getPropertyName();
                    String attrValue = rExpr.getConstraint();
                    String operator = rExpr.getOperator();

                    // if query on object type
                    if ( attrName.equals( "@objectClass" ) )
                    {
                        // if query on object class (type of object) then see
                        // which class is requested
                        //
                        if ( attrValue.equals( "account" ) )
                        {
                            // if requesting an account then make sure the
                            // operator is in tact.. depending on what the
                            // opertor is request that class type if (equals -
                            // you know what you are doing, does not equals)
                            if ( operator.equals( "=" ) )
                            {
                                buff.append( " type = 'user' " );
                            }
                            else if ( operator.equals( "!=" ) )
                            {
                                buff.append( " type <> 'user' " );
                            }
                            else
                            {
                                buff.append( " 1 = 0 " );
                            }
                        }
                        else if ( attrValue.equals( "group" ) )
                        {
                            // if requesting an group then make sure the
                            // operator is in tact.. depending on what the
                            // opertor is request that class type if (equals -
                            // you know what you are doing, does not equals)
                            if ( operator.equals( "=" ) )
                            {
                                buff.append( " type = 'group' " );
                            }
                            else if ( operator.equals( "!=" ) )
                            {
                                buff.append( " type <> 'group' " );
                            }
                            else
                            {
                                buff.append( " 1 = 0 " );
                            }
                        }
                        else
                        {
                            // else return nothing
                            buff.append( " 1 = 0 " );
                        }

                    } // name attributes
                    else if ( attrName.equals( "@defaultName" ) || attrName.equals( "@userName" ) || attrName.equals( "@name" ) )
                    {
                        // query by name(s)
                        if ( isRelationOperator( operator ) )
                        {
                            buff.append( " name " ).append( operator ).append( " '" );
                            buff.append( escapeQuotes( attrValue ).toUpperCase() ).append( "'" );
                        }
                        else
                        {
                            buff.append( " 1 = 0 " );
                        }
                    }
                    else
                    {
                        // this driver doesn't query other attributes
                        // retuns all names
                        buff.append( " 1 = 1 " );
                    }

                } // relation expression

                    break;

                //
                // function call, starts-with, ends-with, contains
                //
                case 2:
                {
                    ISearchFilterFunctionCall rFunct = (ISearchFilterFunctionCall)filter;
                    String functionname = rFunct.getFunctionName();

                    // perform if functionname is contains
                    if ( functionname.equals( "contains" ) )
                    {
                        String[] params = rFunct.getParameters();
                        String paramAttrName = params[0];
                        String paramAttrValue = params[1];

                        // if query on object type
                        if ( paramAttrName.compareTo( "@objectClass" ) == 0 )
                        {
                            // contains param value
                            // it doesn't have to exactly equal
                            if ( "account".indexOf( paramAttrValue ) >= 0 )
                            {
                                buff.append( " type = 'user' " );
                            }
                            else if ( "group".indexOf( paramAttrValue ) >= 0 )
                            {
                                buff.append( " type = 'group' " );
                            }
                            else
                            {
                                buff.append( " 1 = 0 " );
                            }
                        }
                        else
                        // name attr
                        if ( paramAttrName.equals( "@defaultName" ) || paramAttrName.equals( "@userName" ) || paramAttrName.equals( "@name" ) )
                        {
                            // query by name
                            buff.append( " name like '%" ).append( escapeSpecialChars( paramAttrValue ) ).append( "%' escape '!'" );
                        }
                        else
                        {
                            // this driver doesn't query by other attrs. so
                            // return all
                            buff.append( " 1 = 1 " );
                        }
                    }
                    else if ( functionname.compareTo( "starts-with" ) == 0 )
                    {
                        String[] params = rFunct.getParameters();
                        String paramAttrName = params[0];
                        String paramAttrValue = params[1];

                        // if query on object type
                        if ( paramAttrName.compareTo( "@objectClass" ) == 0 )
                        {
                            // starts-with param value
                            // it doesn't have to exactly equal
                            if ( "account".startsWith( paramAttrValue ) )
                            {
                                buff.append( " type = 'user' " );
                            }
                            else if ( "group".startsWith( paramAttrValue ) )
                            {
                                buff.append( " type = 'group' " );
                            }
                            else
                            {
                                buff.append( " 1 = 0 " );
                            }
                        }
                        else if ( paramAttrName.compareTo( "@defaultName" ) == 0 || paramAttrName.compareTo( "@userName" ) == 0 ||
                            paramAttrName.compareTo( "@name" ) == 0 )
                        {
                            // query by name...
                            buff.append( " name like '" ).append( escapeSpecialChars( paramAttrValue ) ).append( "%' escape '!'" );
                        }
                        else
                        {
                            // this driver doesn't query by other attrs. so
                            // return all
                            buff.append( " 1 = 1 " );
                        }
                    }
                    else if ( functionname.compareTo( "ends-with" ) == 0 )
                    {
                        String[] params = rFunct.getParameters();
                        String paramAttrName = params[0];
                        String paramAttrValue = params[1];

                        // if query on object type
                        if ( paramAttrName.compareTo( "@objectClass" ) == 0 )
                        {
                            // ends-with param value
                            // it doesn't have to exactly equal
                            if ( "account".endsWith( paramAttrValue ) )
                            {
                                buff.append( " type = 'user' " );
                            }
                            else if ( "group".endsWith( paramAttrValue ) )
                            {
                                buff.append( " type = 'group' " );
                            }
                            else
                            {
                                buff.append( " 1 = 0 " );
                            }
                        }
                        else if ( paramAttrName.compareTo( "@defaultName" ) == 0 || paramAttrName.compareTo( "@userName" ) == 0 ||
                            paramAttrName.compareTo( "@name" ) == 0 )
                        {
                            // query by name
                            buff.append( " name like '%" ).append( escapeSpecialChars( paramAttrValue ) ).append( "' escape '!'" );
                        }
                        else
                        {
                            // this driver doesn't query by other attrs. so
                            // return all
                            buff.append( " 1 = 1 " );
                        }
                    }
                    else
                    {
                        buff.append( " 1 = 1 " );
                    }
                } // function call

                    break;

                //
                // Contiditional Expression, AND, OR
                //
                case 3:
                {
                    ISearchFilterConditionalExpression cExpr = (ISearchFilterConditionalExpression)filter;
                    String operator = cExpr.getOperator();
                    ISearchFilter[] filterList = cExpr.getFilters();
                    if ( !"and".equalsIgnoreCase( operator ) && !"or".equalsIgnoreCase( operator ) )
                    {
                        buff.append( " 1 = 0 " );
                    }
                    else if ( filterList.length > 0 )
                    {
                        buff.append( "( " );
                        buff.append( getSqlCondition( filterList[0] ) );
                        for ( int i = 1; i < filterList.length; ++i )
                        {
                            buff.append( ' ' ).append( operator ).append( ' ' );
                            buff.append( getSqlCondition( filterList[i] ) );
                        }
                        buff.append( " )" );
                    }
                    else
                    {
                        buff.append( " 1 = 1 " );
                    }
                }
                    break;

            } // switch()

        } // if filter != null

        return (buff.toString());
    }

    /**
     * 
     * check if the given relation operator is one of =, !=, <>, <, >, <=, >=
     *
     */
    private static boolean isRelationOperator( String operator )
    {
        return "=".equals( operator ) || "!=".equals( operator ) || "<>".equals( operator ) || "<".equals( operator )
            || ">".equals( operator ) || "<=".equals( operator ) || ">=".equals( operator );
    }

    /**
     * 
     * check if alias should be created based upon given database type
     *
     */
    public static boolean needsAlias( String dbType )
    {
        if ( dbType.equals( DBTYPE_SQLSERVER ) )
        {
            return true;
        }
        return false;
    }

}
