/*
 * Exercises the MXCSP namespace provider end to end against one database and one local token HTTP
 * server, both set up once for the whole class. The provider is started against that server's
 * /maxrest path, and each test drives it through logon, search, credential generation or logoff,
 * using the Header and Query helpers from MXCSPExample. The static csp, server and serverURL are
 * filled by start before any test runs, and every test shares them. SQL condition building in
 * MXUtil is also checked directly, with no connection.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.cognos.CAM_AAA.authentication.DisplayObject;
import com.cognos.CAM_AAA.authentication.INamespaceAuthenticationProvider2;
import com.cognos.CAM_AAA.authentication.ISearchFilter;
import com.cognos.CAM_AAA.authentication.ISearchFilterConditionalExpression;
import com.cognos.CAM_AAA.authentication.ISearchFilterRelationExpression;
import com.cognos.CAM_AAA.authentication.ISearchStep;
import com.cognos.CAM_AAA.authentication.IVisa;
import com.cognos.CAM_AAA.authentication.UnrecoverableException;
import com.cognos.CAM_AAA.authentication.UserRecoverableException;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MXCSPTest {
	/**
	 * Started once in start and stopped in stop; every test uses it, so no test may stop it.
	 */
	static HttpServer server;
	static String serverURL;
	static INamespaceAuthenticationProvider2 csp;

	@BeforeAll
	static void start() throws Exception {
		MXCSPExample.createDatabase();
		server = MXCSPExample.startTokenServer();
		serverURL = "http://127.0.0.1:" + server.getAddress().getPort();
		// The provider is given this same server's URL;
		// tokenIsCheckedOnlyAgainstTheConfiguredServer relies on that to refuse a token sent to
		// any other server.
		csp = MXCSPExample.startProvider(serverURL + "/maxrest");
	}

	@AfterAll
	static void stop() {
		// Stops at once with no delay; only the token server is released here.
		server.stop(0);
	}

	/**
	 * Builds a logon header of the given kind from alternating name/value pairs and casts the
	 * result, so a visa of another type would fail with ClassCastException.
	 */
	static MXVisa logon(String kind, String... values) throws Exception {
		return (MXVisa) csp.logon(new MXCSPExample.Header(kind, values));
	}

	static MXVisa wilson() throws Exception {
		// Form logon for WILSON with the shared test token, validated at the configured URL; most
		// tests start from this visa.
		return logon("form", "__mxtoken", MXCSPExample.TOKEN, "__userid", "WILSON", "__authenticationURL", serverURL + "/maxrest");
	}

	/**
	 * Keeps the order given and casts each element to NamedObject.
	 */
	static List<String> ids(Object[] objects) {
		List<String> ids = new ArrayList<>();
		for (Object o : objects)
			ids.add(((NamedObject) o).getObjectID());
		return ids;
	}

	/**
	 * In these tests axis 7 returns only the named object (the namespace when objectID is null),
	 * axis 5 also returns what lies under it, and max -1 is used for unpaged searches.
	 */
	static List<String> search(IVisa visa, String objectID, int axis, ISearchFilter filter, long skip, long max) throws Exception {
		return ids(csp.search(visa, new MXCSPExample.Query(objectID, axis, filter, skip, max)).getObjects());
	}

	/** A relation (type 1) or an and/or (type 3) filter, as the host makes them. */
	record Filter(int getSearchFilterType, String getPropertyName, String getOperator, String getConstraint, ISearchFilter[] getFilters)
			implements ISearchFilterRelationExpression, ISearchFilterConditionalExpression {
	}

	/**
	 * Type 1 with no sub-filters; the Filter record implements both expression interfaces, so one
	 * class serves both kinds.
	 */
	static ISearchFilter relation(String property, String operator, String constraint) {
		return new Filter(1, property, operator, constraint, null);
	}

	/**
	 * Type 3 with null property and constraint; passing no filters gives an and/or with nothing
	 * inside.
	 */
	static ISearchFilter conditional(String operator, ISearchFilter... filters) {
		return new Filter(3, null, operator, null, filters);
	}

	@Test
	void initReadsTheDataSourceOrFails() {
		assertEquals("MX", csp.getObjectID());
		// A configuration whose data source directory does not exist must make init throw rather
		// than return.
		assertThrows(UnrecoverableException.class, () -> new MXCSP().init(new MXCSPExample.Configuration("X", "X", "no/such/dir")));
	}

	@Test
	void tokenLogonGivesTheUsersAccountAndGroups() throws Exception {
		MXVisa visa = wilson();
		assertEquals("u:WILSON", visa.getAccount().getObjectID());
		// The content locale is read from the database; a bare language code gives a Locale with
		// language only.
		assertEquals(new Locale("de"), visa.getAccount().getContentLocale());
		// Compared as sets because the order of groups is not asserted.
		assertEquals(Set.of("g:MAXEVERYONE", "g:PLANNERS"), Set.copyOf(ids(visa.getGroups())));
	}

	@Test
	void logonBranches() throws Exception {
		// Trusted and credential logons with the right username and password, and a form logon
		// that names the server with mxserverurl instead of __authenticationURL, must each give a
		// visa with an open connection.
		assertFalse(logon("trusted", "username", "mxcsp", "password", "mxcsp").getConnection().isClosed());
		assertFalse(logon("credential", "username", "mxcsp", "password", "mxcsp").getConnection().isClosed());
		assertFalse(logon("form", "__mxtoken", MXCSPExample.TOKEN, "__userid", "WILSON", "mxserverurl", serverURL).getConnection().isClosed());
		// A wrong password, a missing password, a forged token and a token with no authentication
		// URL must each be refused as user-recoverable.
		assertThrows(UserRecoverableException.class, () -> logon("trusted", "username", "mxcsp", "password", "wrong"));
		assertThrows(UserRecoverableException.class, () -> logon("credential", "username", "mxcsp"));
		assertThrows(UserRecoverableException.class,
				() -> logon("form", "__mxtoken", "forged", "__userid", "WILSON", "__authenticationURL", serverURL + "/maxrest"));
		assertThrows(UserRecoverableException.class, () -> logon("form", "__mxtoken", MXCSPExample.TOKEN, "__userid", "WILSON"));
	}

	@Test
	void logonWithoutCredentialsOrTokenIsRefused() {
		// An empty form header, and one with a user but no token, give nothing to authenticate
		// with.
		assertThrows(UserRecoverableException.class, () -> logon("form"));
		assertThrows(UserRecoverableException.class, () -> logon("form", "__userid", "WILSON"));
	}

	@Test
	void tokenIsCheckedOnlyAgainstTheConfiguredServer() throws Exception {
		// A second server that accepts the same token; logon must still fail because its URL is
		// not the one given to startProvider.
		HttpServer other = MXCSPExample.startTokenServer();
		try {
			assertThrows(UserRecoverableException.class, () -> logon("form", "__mxtoken", MXCSPExample.TOKEN, "__userid", "WILSON",
					"__authenticationURL", "http://127.0.0.1:" + other.getAddress().getPort() + "/maxrest"));
		} finally {
			// Stopped in finally so that a failed assertion does not leave the server running.
			other.stop(0);
		}
	}

	@Test
	void searchSelfAllOneUserOneGroupAndPages() throws Exception {
		MXVisa visa = wilson();
		// With no object ID, axis 7 yields only the namespace MX; a starts-with filter that
		// matches nothing removes the namespace as well.
		assertEquals(List.of("MX"), search(visa, null, 7, null, 0, -1));
		assertEquals(List.of(), search(visa, null, 7, MXCSPExample.Filter.call("starts-with", "@name", "zz"), 0, -1));
		// Axis 5 from the namespace returns MX itself and every user and group; MAXADMIN appears
		// as both u: and g:, so the prefix tells users and groups apart.
		assertEquals(Set.of("MX", "u:MAXADMIN", "g:MAXADMIN", "g:MAXEVERYONE", "g:PLANNERS", "u:SMITH", "u:WILSON"),
				Set.copyOf(search(visa, null, 5, null, 0, -1)));
		assertEquals(List.of("g:MAXEVERYONE"), search(visa, null, 5, MXCSPExample.Filter.call("contains", "@name", "ever"), 0, -1));
		// Unlike the set comparisons, this asserts the exact order of a paged result (skip 2, max
		// 3).
		assertEquals(List.of("MX", "g:MAXEVERYONE", "g:PLANNERS", "u:SMITH"), search(visa, null, 5, null, 2, 3));
		assertEquals(List.of("u:WILSON"), search(visa, "u:WILSON", 7, null, 0, -1));
		assertEquals(List.of("u:SMITH"), search(visa, "u:SMITH", 5, relation("@objectClass", "=", "account"), 0, -1));
		// Groups carry their members; MAXEVERYONE holds SMITH and WILSON.
		Group group = (Group) csp.search(visa, new MXCSPExample.Query("g:MAXEVERYONE", 5, null, 0, -1)).getObjects()[0];
		assertEquals(Set.of("u:SMITH", "u:WILSON"), Set.copyOf(ids(group.getMembers())));
	}

	@Test
	void searchUserWhoseIdHasAQuote() throws Exception {
		MXVisa visa = wilson();
		// The quote is doubled inside the SQL literal; the row is deleted in finally so that the
		// exact user set asserted in searchSelfAllOneUserOneGroupAndPages still holds.
		visa.getConnection().createStatement().execute("insert into maxuser (userid) values ('O''BRIEN')");
		try {
			assertEquals(List.of("u:O'BRIEN"), search(visa, "u:O'BRIEN", 5, null, 0, -1));
		} finally {
			visa.getConnection().createStatement().execute("delete from maxuser where userid = 'O''BRIEN'");
		}
	}

	@Test
	void searchWithAnEmptyAndOrInsideAFilter() throws Exception {
		// An 'or' with no operands nested in an 'and' removes nothing from the result: only the
		// group relation restricts it.
		assertEquals(List.of("g:MAXADMIN", "g:MAXEVERYONE", "g:PLANNERS"),
				search(wilson(), null, 5, conditional("and", conditional("or"), relation("@objectClass", "=", "group")), 0, -1));
	}

	@Test
	void searchErrorsReachTheCaller() throws Exception {
		MXVisa visa = wilson();
		// The anonymous Query also acts as its own step and reports two steps, and the provider
		// must answer this with UnrecoverableException.
		assertThrows(UnrecoverableException.class, () -> csp.search(visa, new MXCSPExample.Query(null, 5, null, 0, -1) {
			public ISearchStep[] getSteps() {
				return new ISearchStep[] { this, this };
			}
		}));
		// Logoff closes the visa's connection, so a later search with it must fail as
		// unrecoverable.
		csp.logoff(visa, new MXCSPExample.Header("form"));
		assertThrows(UnrecoverableException.class, () -> search(visa, null, 5, null, 0, -1));
	}

	@Test
	void accountLocaleWithCountry() throws Exception {
		MXVisa visa = wilson();
		// A locale with a country code is read through MXUtil for MAXADMIN; fr_CA must become
		// Locale.CANADA_FRENCH.
		visa.getConnection().createStatement().execute("insert into person (personid, locale) values ('MAXADMIN', 'fr_CA')");
		MXDriver.setUserID("MAXADMIN");
		Account account = new Account("u:MAXADMIN");
		MXUtil.getAccountProperties(MXDriver.driver, visa.getConnection(), account);
		assertEquals(Locale.CANADA_FRENCH, account.getContentLocale());
	}

	@Test
	void credentialsAndWhatAWrongPasswordAsksFor() throws Exception {
		MXVisa visa = wilson();
		// Although this visa came from a token logon, the generated credentials carry mxcsp as
		// password and as trusted username.
		assertArrayEquals(new String[] { "mxcsp" }, visa.generateCredential(new MXCSPExample.Header("form")).getCredentialValue("password"));
		assertArrayEquals(new String[] { "mxcsp" },
				visa.generateTrustedCredential(new MXCSPExample.Header("form")).getCredentialValue("username"));
		// With a wrong CAMPassword, the exception lists the fields to ask for again: username
		// first, then password.
		UserRecoverableException e = assertThrows(UserRecoverableException.class, () -> visa
				.generateTrustedCredential(new MXCSPExample.Header("form", "CAMUsername", "mxcsp", "CAMPassword", "wrong")));
		DisplayObject[] asked = e.getDisplayObjects();
		assertEquals("CAMUsername", asked[0].getName());
		assertEquals("CAMPassword", asked[1].getName());
	}

	@Test
	void logoffClosesTheConnection() throws Exception {
		MXVisa visa = wilson();
		csp.logoff(visa, new MXCSPExample.Header("form"));
		assertTrue(visa.getConnection().isClosed());
	}

	@Test
	void sqlConditionForEachFilterKind() {
		assertEquals("", MXUtil.getSqlCondition(null));
		// objectClass account becomes type 'user' and != becomes <>. The namespace matches no row
		// (1 = 0), a name such as smith is upper-cased, an unsupported operator gives 1 = 0, and
		// an unknown property gives 1 = 1.
		assertEquals(" type = 'user' ", MXUtil.getSqlCondition(relation("@objectClass", "=", "account")));
		assertEquals(" type <> 'group' ", MXUtil.getSqlCondition(relation("@objectClass", "!=", "group")));
		assertEquals(" 1 = 0 ", MXUtil.getSqlCondition(relation("@objectClass", "=", "namespace")));
		assertEquals(" name >= 'SMITH'", MXUtil.getSqlCondition(relation("@name", ">=", "smith")));
		assertEquals(" 1 = 0 ", MXUtil.getSqlCondition(relation("@name", "like", "s")));
		assertEquals(" 1 = 1 ", MXUtil.getSqlCondition(relation("@email", "=", "s")));
		// contains, starts-with and ends-with become LIKE with ! as the escape character. @name,
		// @userName and @defaultName all map to the name column, and starts-with on objectClass
		// picks the type it prefixes.
		assertEquals(" name like '%MAX%' escape '!'", MXUtil.getSqlCondition(MXCSPExample.Filter.call("contains", "@name", "max")));
		assertEquals(" name like 'MAX%' escape '!'", MXUtil.getSqlCondition(MXCSPExample.Filter.call("starts-with", "@userName", "max")));
		assertEquals(" name like '%MAX' escape '!'", MXUtil.getSqlCondition(MXCSPExample.Filter.call("ends-with", "@defaultName", "max")));
		assertEquals(" type = 'group' ", MXUtil.getSqlCondition(MXCSPExample.Filter.call("starts-with", "@objectClass", "gr")));
		// An 'or' joins its parts inside parentheses, and a 'not' with no operand gives 1 = 0.
		assertEquals("(  type = 'user'  or  name like 'S%' escape '!' )", MXUtil.getSqlCondition(conditional("or",
				relation("@objectClass", "=", "account"), MXCSPExample.Filter.call("starts-with", "@name", "s"))));
		assertEquals(" 1 = 0 ", MXUtil.getSqlCondition(conditional("not")));
	}
}
