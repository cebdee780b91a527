/*
 * Starts an embedded Jetty server that serves the test web app on a loopback port, then fetches
 * JSF resource URLs over HTTP and checks the bytes returned. startServer must run before any
 * fetch, because fetch reads the port from the server's first connector. The one server is shared
 * by every test and stopped after all of them. The tests check four things: url() references to
 * existing files are rewritten to resource URLs, context-absolute and missing references stay as
 * written, other resources are served unchanged, and a page's linked stylesheet yields an image
 * URL that serves the real file.
 */
package de.wellelia.utilities.internal.web.jsf.stylesheetlinks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CustomResourceHandlerTest {
	private static final String CONTEXT = "/stylesheetlinks";
	/**
	 * Prefix of resource-handler URLs, here "/stylesheetlinks/javax.faces.resource/".
	 */
	private static final String RESOURCES = CONTEXT + "/javax.faces.resource/";
	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		final WebAppContext webApp = new WebAppContext("src/test/webapp", CONTEXT);
		// Makes the web app's class loader ask the test classpath first, so it uses the classes
		// under test.
		webApp.setParentLoaderPriority(true);
		// Port 0 lets the operating system pick a free port, which fetch reads back later.
		server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		server.setHandler(webApp);
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static byte[] fetch(final String path) throws IOException {
		final int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
		final HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
		// Fails with the path as the message on any non-200 status, before the body is read.
		assertEquals(path, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) != -1;) {
				out.write(chunk, 0, n);
			}
			return out.toByteArray();
		}
	}

	private static String fetchText(final String path) throws IOException {
		return new String(fetch(path), StandardCharsets.UTF_8);
	}

	@Test
	public void rewritesReferencesToExistingFiles() throws IOException {
		final String css = fetchText(RESOURCES + "css/style.css.xhtml");
		final String logo = RESOURCES + "css/images/logo.png.xhtml";
		assertTrue(css, css.contains("background: url(" + logo + ");"));
		assertTrue(css, css.contains("background: url( \"" + logo + "\" );"));
		assertTrue(css, css.contains("background: url( '" + logo + "' );"));
		assertTrue(css, css.contains("background: url('" + RESOURCES + "images/logo.png.xhtml');"));
		assertTrue(css, css.contains(".multi{background:linear-gradient(blue,red),url(" + logo + "),url(" + logo + ")}"));
		// The library parameter ln=theme must carry over to the rewritten image URL, and the whole
		// response is compared exactly.
		assertEquals(".themed { background: url(" + RESOURCES + "css/dot.png.xhtml?ln=theme); }\n", fetchText(RESOURCES + "css/theme.css.xhtml?ln=theme"));
	}

	@Test
	public void leavesContextAndMissingReferencesAsWritten() throws IOException {
		final String css = fetchText(RESOURCES + "css/style.css.xhtml");
		assertTrue(css, css.contains("url(" + CONTEXT + "/css/images/logo.png);"));
		assertTrue(css, css.contains("url(images/missing.png);"));
	}

	@Test
	public void servesOtherResourcesUnchanged() throws IOException {
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/webapp/resources/js/script.js")), fetch(RESOURCES + "js/script.js.xhtml"));
	}

	@Test
	public void pageLoadsImageFromRewrittenStylesheet() throws IOException {
		// Captures the href of the stylesheet link as the page renders it.
		final Matcher link = Pattern.compile("href=\"([^\"]*css/style\\.css[^\"]*)\"").matcher(fetchText(CONTEXT + "/index.xhtml"));
		assertTrue(link.find());
		// Captures the url() inside the .logo rule, and that URL is then fetched and compared with
		// the image file on disk.
		final Matcher image = Pattern.compile("\\.logo \\{[^}]*url\\(([^)]*)\\)").matcher(fetchText(link.group(1)));
		assertTrue(image.find());
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/webapp/resources/css/images/logo.png")), fetch(image.group(1)));
	}
}
