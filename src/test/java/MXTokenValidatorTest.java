/*
 * Checks MXTokenValidator.postIt against a local HTTP server that answers 200 only to a POST whose
 * query is exactly mxtoken=good+token&userid=WILSON. Also checks that main, run with no arguments
 * and no server to reach, prints an unauthorized message.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class MXTokenValidatorTest {
	@Test
	void acceptedRefusedAndNoServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The space in the token must arrive form-encoded as +, so both the encoding and the order
		// of the parameters are tested.
		server.createContext("/maxrest/token", ex -> {
			boolean ok = "POST".equals(ex.getRequestMethod())
					&& "mxtoken=good+token&userid=WILSON".equals(ex.getRequestURI().getRawQuery());
			byte[] body = (ok ? "OK" : "NO").getBytes();
			ex.sendResponseHeaders(ok ? 200 : 401, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/maxrest";
			MXTokenValidator v = new MXTokenValidator();
			assertTrue(v.postIt("WILSON", "good token", url));
			assertFalse(v.postIt("WILSON", "bad", url));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void mainReportsNoServer() throws Exception {
		// System.out is replaced and restored in finally so that later tests write to the console
		// again.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			MXTokenValidator.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().contains("UNAUTHORIZED USER: SAMPLEUSER"), out.toString());
	}
}
