import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import javax.script.ScriptEngine;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.ExternalResource;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * For the tests: the back-end stand-in from stubs/ and us_pyra in Jetty as web.xml deploys it, with
 * an override of the ports, modes and folders; and a browser (cookies, Latin-1 forms) to talk to it.
 * A test class holds one as its @ClassRule.
 */
class PyraServer extends ExternalResource
{
	static final String UA = "Mozilla/4.0 (compatible; MSIE 5.5; Windows 98)";

	private final int engine;
	private final int crypt;
	int wtsPort;
	Path dir;
	Server jetty;
	WebAppContext context;
	WtsStub stub;
	private CookieManager cookies;
	private HttpClient client;

	PyraServer(int engine, int crypt)
	{
		this.engine = engine;
		this.crypt = crypt;
	}

	@Override
	protected void before() throws Exception
	{
		// Each test class gets its own folder under target/tests, so logs, layouts and images of
		// two classes never mix.
		dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target", "tests")), "pyra");
		Files.createDirectories(dir.resolve("layout"));
		Files.createDirectories(dir.resolve("web/images/tmp"));
		// The stub listens on this port and answers service requests on port+1.
		wtsPort = freePortPair();
		startStub();

		Path override = dir.resolve("override-web.xml");
		// These init-params are laid over web.xml's us_pyra servlet, matched by servlet-name.
		Files.writeString(override, "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><servlet><servlet-name>us_pyra</servlet-name>"
				+ param("port", wtsPort) + param("engine", engine) + param("crypt", crypt) + param("logdir", dir)
				+ param("layoutdir", dir.resolve("layout")) + param("imgdir", dir.resolve("web/images/tmp")) + "</servlet></web-app>");
		// Port 0 takes any free port; base() reads the one chosen.
		jetty = new Server(new InetSocketAddress("localhost", 0));
		// as behind a proxy: X-Forwarded-For names the machine that a request comes from
		jetty.getConnectors()[0].getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration().addCustomizer(new ForwardedRequestCustomizer());
		context = new WebAppContext();
		context.setContextPath("/");
		context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		context.addOverrideDescriptor(override.toString());
		// Shipped pages come first. page() writes templates into the temp web folder and the
		// servlet writes images there.
		context.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", dir.resolve("web").toString()}));
		// Classes are looked up in the test's class path before the webapp's.
		context.setParentLoaderPriority(true);
		jetty.setHandler(context);
		jetty.start();
		newBrowser();
	}

	private static String param(String name, Object value)
	{
		return "<init-param><param-name>" + name + "</param-name><param-value>" + value + "</param-value></init-param>";
	}

	/** Two free ports side by side, below the ephemeral range, where a connection to a closed port could meet itself. */
	private static int freePortPair() throws Exception
	{
		for (int i = 0; i < 50; i++)
		{
			// Even ports from 20000 to 29998, so the pair ends at 29999 at most.
			int port = 20000 + 2 * new java.util.Random().nextInt(5000);
			try (ServerSocket a = new ServerSocket(port); ServerSocket b = new ServerSocket(port + 1))
			{
				return port;
			}
			catch (Exception e)
			{
				// taken: try another pair
			}
		}
		throw new IllegalStateException("no two free ports side by side");
	}

	void startStub() throws Exception
	{
		// A new stub reads wts.dat again, so sessions, log and dumps from before stop() are gone.
		stub = new WtsStub("stubs/wts.dat", wtsPort, engine);
		stub.start();
	}

	@Override
	protected void after()
	{
		try
		{
			jetty.stop();
			stub.stop();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	String base()
	{
		return "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/";
	}

	/** A new browser: no cookies. */
	void newBrowser()
	{
		cookies = new CookieManager();
		client = HttpClient.newBuilder().cookieHandler(cookies).build();
	}

	/** The same browser after its session cookie is gone; other cookies stay. */
	void dropSession()
	{
		for (HttpCookie c : new java.util.ArrayList<>(cookies.getCookieStore().getCookies()))
			if (c.getName().equals("JSESSIONID"))
				cookies.getCookieStore().remove(null, c);
	}

	String cookie(String name)
	{
		return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name))
				.map(HttpCookie::getValue).findFirst().orElse(null);
	}

	/** The servlet's session id: the cookie's id without the node. */
	String sessionId()
	{
		String s = cookie("JSESSIONID");
		// The id is taken up to the first dot. Without a session cookie or a dot this throws.
		return s.substring(0, s.indexOf('.'));
	}

	HttpResponse<byte[]> fetch(String path, String... headers) throws Exception
	{
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base() + path)).header("User-Agent", UA).timeout(Duration.ofSeconds(20));
		// headers are name and value in turn, so their count must be even.
		return client.send(headers.length > 0 ? req.headers(headers).build() : req.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** GET us_pyra with no cookies under another Host than this server's, as through a proxy's public name; the whole response. */
	String getAs(String host, String query) throws Exception
	{
		// A raw socket, since HttpClient does not let a request set Host. HTTP/1.0 makes the
		// server close after the response, so readAllBytes ends.
		try (Socket s = new Socket("localhost", ((ServerConnector) jetty.getConnectors()[0]).getLocalPort()))
		{
			s.getOutputStream().write(("GET /us_pyra?" + query + " HTTP/1.0\r\nHost: " + host + "\r\nUser-Agent: " + UA + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/** A template of the test's own, put beside the shipped pages and shown through us_pyra. */
	String page(String name, String body, String query) throws Exception
	{
		// Written as Latin-1, the encoding get() reads the answer in.
		Files.write(dir.resolve("web").resolve(name), ("<HTML><BODY>\n" + body + "\n</BODY></HTML>\n").getBytes(StandardCharsets.ISO_8859_1));
		return get("wts.PAGE=" + name + query);
	}

	/** GET us_pyra with a query string; the page as Latin-1 text. */
	String get(String query) throws Exception
	{
		// Latin-1 maps each byte to one char, whatever charset the page declares.
		return new String(fetch("us_pyra?" + query).body(), StandardCharsets.ISO_8859_1);
	}

	String test(String type) throws Exception
	{
		return get("action=test&test_type=" + type);
	}

	/** POST a form to us_pyra, Latin-1 encoded as the pages' browser sends it. */
	String post(String... namesAndValues) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// Names stand at even indexes and values at odd ones. An odd count throws, and Å is sent
		// as %C5.
		for (int i = 0; i < namesAndValues.length; i += 2)
			sb.append(i == 0 ? "" : "&").append(URLEncoder.encode(namesAndValues[i], StandardCharsets.ISO_8859_1))
				.append('=').append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.ISO_8859_1));
		HttpRequest req = HttpRequest.newBuilder(URI.create(base() + "us_pyra")).header("User-Agent", UA)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(sb.toString(), StandardCharsets.ISO_8859_1)).build();
		return new String(client.send(req, HttpResponse.BodyHandlers.ofByteArray()).body(), StandardCharsets.ISO_8859_1);
	}

	/** The login form of h_login.usp, its fields encoded by the page's own script. */
	String login(String user, String password, String page) throws Exception
	{
		// The fields are encoded by the page's own script, so a change there is tested too.
		return post("wts.ACTION", "login", "wts.PAGE", page, "login_NAME", (String) js("encodeLogin(arg)", user, "uj_login.js"),
				"login_PASSWORD", (String) js("encodeLogin(arg)", password, "uj_login.js"));
	}

	/** Evaluates an expression after some of the webapp's scripts, with arg bound to a value. */
	static Object js(String expression, Object arg, String... files) throws Exception
	{
		// A fresh engine per call, so nothing one call defines is seen by the next.
		ScriptEngine js = new NashornScriptEngineFactory().getScriptEngine();
		for (String file : files)
			js.eval(Files.readString(Paths.get("src/main/webapp/script", file), StandardCharsets.ISO_8859_1));
		js.put("arg", arg);
		return js.eval(expression);
	}
}
