/*
 * Runs one complete pass of a provider loaded by class name. It builds an in-memory database,
 * starts a loopback HTTP server for the token check, writes the data source properties into a new
 * temporary install directory, and initializes the provider with that directory. It then drives
 * logon, search, credential and logoff calls and prints each outcome. The database and server must
 * exist before init, because the properties point at both, and the server is stopped in a finally
 * block. The nested classes are minimal implementations of the interfaces those calls take, and
 * describe renders results by type.
 */
import com.cognos.CAM_AAA.authentication.IBiBusHeader2;
import com.cognos.CAM_AAA.authentication.ICredential;
import com.cognos.CAM_AAA.authentication.INamespaceAuthenticationProvider2;
import com.cognos.CAM_AAA.authentication.INamespaceConfiguration;
import com.cognos.CAM_AAA.authentication.IQuery;
import com.cognos.CAM_AAA.authentication.IQueryOption;
import com.cognos.CAM_AAA.authentication.ISearchExpression;
import com.cognos.CAM_AAA.authentication.ISearchFilter;
import com.cognos.CAM_AAA.authentication.ISearchFilterFunctionCall;
import com.cognos.CAM_AAA.authentication.ISearchStep;
import com.cognos.CAM_AAA.authentication.ISortProperty;
import com.cognos.CAM_AAA.authentication.IVisa;
import com.cognos.CAM_AAA.authentication.UserRecoverableException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import org.h2.tools.RunScript;

/**
 * Does the reporting server's part for the authentication provider: makes an H2
 * database from mxcsp-schema.sql, writes configuration/mxcognosdatasources.properties
 * into an install location, answers the token check from a local HTTP server,
 * loads MXCSP by class name, then logs on, searches, generates credentials and
 * logs off, printing each result.
 */
public class MXCSPExample {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so connections
	 * opened later through the same URL see the rows inserted here.
	 */
	public static final String DB_URL = "jdbc:h2:mem:mxcsp;MODE=Oracle;DB_CLOSE_DELAY=-1";
	/**
	 * Must match the query string the token server compares, together with the fixed user id
	 * there.
	 */
	public static final String TOKEN = "T0K3N-WILSON";

	public static void main(String[] args) throws Exception {
		createDatabase();
		HttpServer server = startTokenServer();
		// The server was bound to port 0, so the actual port is read back to build a matching URL.
		String authURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/maxrest";
		try {
			INamespaceAuthenticationProvider2 csp = startProvider(authURL);
			System.out.println("namespace: " + csp.getObjectID());

			// The logon helper returns a thrown exception as the result, so a refused logon is
			// printed instead of ending the run.
			print("logon with plain credentials", logon(csp, new Header("credential", "username", "mxcsp", "password", "mxcsp")));
			// Called directly because the visa is used by every later step; a failure here leaves
			// main, and finally still stops the server.
			IVisa visa = csp.logon(new Header("form", "__mxtoken", TOKEN, "__userid", "WILSON", "__authenticationURL", authURL));
			print("logon with a good token", visa);
			print("logon with a bad token", logon(csp, new Header("form", "__mxtoken", "forged", "__userid", "WILSON", "__authenticationURL", authURL)));

			// Query arguments in order: start object ID, axis, filter, skip count, max count.
			print("search self", csp.search(visa, new Query(null, 7, null, 0, -1)).getObjects());
			ISearchFilter nameFilter = Filter.call("starts-with", "@name", "max");
			print("search all with a name starting with MAX", csp.search(visa, new Query(null, 5, nameFilter, 0, -1)).getObjects());
			print("search user SMITH", csp.search(visa, new Query("u:SMITH", 5, null, 0, -1)).getObjects());
			print("search group MAXEVERYONE", csp.search(visa, new Query("g:MAXEVERYONE", 5, null, 0, -1)).getObjects());
			// Skip 2 and max 3 reach the provider unchanged through getSkipCount and getMaxCount.
			print("search all, skip 2, at most 3", csp.search(visa, new Query(null, 5, null, 2, 3)).getObjects());

			// A form header built without values answers null to every lookup.
			print("credential", visa.generateCredential(new Header("form")));
			print("trusted credential", visa.generateTrustedCredential(new Header("form")));
			// Only UserRecoverableException is caught; any other exception leaves main.
			try {
				visa.generateTrustedCredential(new Header("credential", "username", "mxcsp", "password", "wrong"));
			} catch (UserRecoverableException e) {
				System.out.println("trusted credential with a wrong password: " + e.getMessage());
				for (int i = 0; i < e.getDisplayObjects().length; i++)
					System.out.println("  asks for " + e.getDisplayObjects()[i].getName());
			}

			csp.logoff(visa, new Header("form"));
			// The cast throws ClassCastException if the visa is of any other type.
			System.out.println("logoff: connection closed " + ((MXVisa) visa).getConnection().isClosed());
		} finally {
			server.stop(0);
		}
	}

	/** Makes the database from the schema with three users and three groups. */
	public static Connection createDatabase() throws Exception {
		// The first connection to the URL creates the database with these credentials.
		Connection db = DriverManager.getConnection(DB_URL, "mxcsp", "mxcsp");
		RunScript.execute(db, new InputStreamReader(MXCSPExample.class.getResourceAsStream("/mxcsp-schema.sql")));
		insert(db, "insert into maxuser (userid) values (?)", "WILSON", "SMITH", "MAXADMIN");
		insert(db, "insert into maxgroup (groupname) values (?)", "MAXADMIN", "MAXEVERYONE", "PLANNERS");
		insert(db, "insert into person (personid, locale) values (?, ?)", "WILSON", "de", "SMITH", "en");
		insert(db, "insert into groupuser (userid, groupname) values (?, ?)", "WILSON", "MAXEVERYONE", "WILSON", "PLANNERS",
				"SMITH", "MAXEVERYONE", "MAXADMIN", "MAXADMIN");
		return db;
	}

	private static void insert(Connection db, String sql, String... values) throws Exception {
		PreparedStatement ps = db.prepareStatement(sql);
		// Values are flattened rows, each as wide as the statement's parameter count: groupuser
		// takes 2, so its 8 values make 4 rows. A count that is not a multiple of the width throws
		// ArrayIndexOutOfBoundsException.
		int n = ps.getParameterMetaData().getParameterCount();
		for (int i = 0; i < values.length; i += n) {
			for (int j = 0; j < n; j++)
				ps.setString(j + 1, values[i + j]);
			ps.executeUpdate();
		}
		ps.close();
	}

	/** Answers POST /maxrest/token: 200 for TOKEN of WILSON, 401 else. */
	public static HttpServer startTokenServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/maxrest/token", ex -> {
			// Only the raw query string decides the answer, so parameter order and encoding must
			// match exactly.
			boolean ok = ("mxtoken=" + TOKEN + "&userid=WILSON").equals(ex.getRequestURI().getRawQuery());
			// A length of -1 sends the status with no response body.
			ex.sendResponseHeaders(ok ? 200 : 401, -1);
			ex.close();
		});
		server.start();
		return server;
	}

	/** Writes the data source properties and the token check's URL into a new install location and starts MXCSP in it. */
	public static INamespaceAuthenticationProvider2 startProvider(String authenticationURL) throws Exception {
		// Each run gets a fresh directory, so no earlier properties file is read.
		File home = Files.createTempDirectory("mxcsp").toFile();
		new File(home, "configuration").mkdir();
		Properties p = new Properties();
		p.setProperty("maximoDataSource.driver", "org.h2.Driver");
		p.setProperty("maximoDataSource.url", DB_URL);
		p.setProperty("maximoDataSource.username", "mxcsp");
		p.setProperty("maximoDataSource.password", "mxcsp");
		p.setProperty("maximoDataSource.schemaowner", "MXCSP");
		p.setProperty("maximoDataSource.authenticationurl", authenticationURL);
		FileOutputStream out = new FileOutputStream(new File(home, "configuration/mxcognosdatasources.properties"));
		p.store(out, null);
		out.close();

		// Loaded reflectively from the default package through its no-argument constructor, so the
		// class must be on the classpath.
		INamespaceAuthenticationProvider2 csp = (INamespaceAuthenticationProvider2) Class.forName("MXCSP").getDeclaredConstructor().newInstance();
		// The temporary directory becomes the install location, where the provider can find
		// configuration/mxcognosdatasources.properties.
		csp.init(new Configuration("MX", "MX users", home.getPath()));
		return csp;
	}

	/** The namespace's configuration: its ID, display name and install location. */
	public static class Configuration implements INamespaceConfiguration {
		private final String id;
		private final String displayName;
		private final String installLocation;

		public Configuration(String id, String displayName, String installLocation) {
			this.id = id;
			this.displayName = displayName;
			this.installLocation = installLocation;
		}

		public String getID() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getInstallLocation() {
			return installLocation;
		}
	}

	/**
	 * Returns the visa or the exception, and print describes either.
	 */
	private static Object logon(INamespaceAuthenticationProvider2 csp, IBiBusHeader2 header) {
		try {
			return csp.logon(header);
		} catch (Exception e) {
			return e;
		}
	}

	private static void print(String what, Object result) {
		System.out.println(what + ": " + describe(result, "\n  "));
	}

	/**
	 * Each array element goes on a new line, indented two spaces more per nesting level, so a
	 * visa's groups sit below it and each group's members one level deeper. The instanceof checks
	 * run in order, and the first match decides.
	 */
	private static String describe(Object o, String indent) {
		if (o instanceof Object[]) {
			StringBuilder sb = new StringBuilder();
			for (Object each : (Object[]) o)
				sb.append(indent).append(describe(each, indent + "  "));
			return sb.toString();
		}
		if (o instanceof Visa) {
			Visa visa = (Visa) o;
			return "visa of " + describe(visa.getAccount(), indent) + ", groups" + describe(visa.getGroups(), indent);
		}
		if (o instanceof Account)
			return ((Account) o).getObjectID() + " (" + ((Account) o).getUserName() + ", " + ((Account) o).getContentLocale() + ")";
		if (o instanceof Group)
			return ((Group) o).getObjectID() + " members" + describe(((Group) o).getMembers(), indent);
		if (o instanceof NamedObject)
			return ((NamedObject) o).getObjectID() + " " + ((NamedObject) o).getNames();
		// Only the first username value is shown, and the password is always masked.
		if (o instanceof ICredential)
			return "username " + ((ICredential) o).getCredentialValue("username")[0] + ", password ********";
		return String.valueOf(o);
	}

	/** The request header: values of one kind ("credential", "trusted" or "form"). */
	public static class Header implements IBiBusHeader2 {
		private final String kind;
		private final HashMap<String, String[]> values = new HashMap<>();

		/**
		 * Arguments alternate name and value, and each value is stored as a one-element array; an
		 * odd count throws ArrayIndexOutOfBoundsException.
		 */
		public Header(String kind, String... namesAndValues) {
			this.kind = kind;
			for (int i = 0; i < namesAndValues.length; i += 2)
				values.put(namesAndValues[i], new String[] { namesAndValues[i + 1] });
		}

		/**
		 * Each getter answers only for its own kind, so a header serves one of the three lookups
		 * and returns null for the other two.
		 */
		public String[] getCredentialValue(String name) {
			return kind.equals("credential") ? values.get(name) : null;
		}

		public String[] getTrustedCredentialValue(String name) {
			return kind.equals("trusted") ? values.get(name) : null;
		}

		public String[] getFormFieldValue(String name) {
			return kind.equals("form") ? values.get(name) : null;
		}
	}

	/** A one-step search from an object ID on an axis, paged, sorted by name ascending. */
	public static class Query implements IQuery, ISearchExpression, ISearchStep, IQueryOption, ISortProperty {
		private final String objectID;
		private final int axis;
		private final ISearchFilter filter;
		private final long skip;
		private final long max;

		public Query(String objectID, int axis, ISearchFilter filter, long skip, long max) {
			this.objectID = objectID;
			this.axis = axis;
			this.filter = filter;
			this.skip = skip;
			this.max = max;
		}

		/**
		 * The query is its own expression, step, option and sort property, so one object holds
		 * every setting.
		 */
		public ISearchExpression getSearchExpression() {
			return this;
		}

		public IQueryOption getQueryOption() {
			return this;
		}

		/**
		 * Only this one property is requested for each result.
		 */
		public String[] getProperties() {
			return new String[] { "@defaultName" };
		}

		public ISortProperty[] getSortProperties() {
			return new ISortProperty[] { this };
		}

		public String getObjectID() {
			return objectID;
		}

		public ISearchStep[] getSteps() {
			return new ISearchStep[] { this };
		}

		public int getAxis() {
			return axis;
		}

		public ISearchFilter getPredicate() {
			return filter;
		}

		public long getMaxCount() {
			return max;
		}

		public long getSkipCount() {
			return skip;
		}

		public String getPropertyName() {
			return "name";
		}

		public int getSortOrder() {
			return 0;
		}
	}

	/** A search filter: a function call (type 2) on a property. */
	public static class Filter implements ISearchFilterFunctionCall {
		private final String function;
		private final String[] parameters;

		private Filter(String function, String[] parameters) {
			this.function = function;
			this.parameters = parameters;
		}

		public static Filter call(String function, String property, String value) {
			return new Filter(function, new String[] { property, value });
		}

		public int getSearchFilterType() {
			return 2;
		}

		public String getFunctionName() {
			return function;
		}

		public String[] getParameters() {
			return parameters;
		}
	}
}
