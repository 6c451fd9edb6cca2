import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The HTTP login's error path: a first HTTP reply whose session cookie the app cannot read is reported. */
public class HttpRefusedTest {

	@Test
	public void aSessionCookieWithoutAttributesShowsTheFailureAlert() throws Exception {
		Phone.start(false);
		ChatService.stop();
		HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		plain.createContext("/", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "ID=1");
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		plain.start();
		Phone.press("OK");
		Phone.shows("Menu");
		Phone.choose("Login");
		Phone.shows("HTTP Connection Failed");
		plain.stop(0);
	}
}
