/*
 * Integration tests that start the real service once, then reach each handler over HTTP and check
 * status, content type and body. chiedi opens one connection per request and packs the outcome
 * into a Risposta, and attendi checks the code and the UTF-8 text in one step. Every test but
 * keycloakFileMissing talks to the one server on port 8000, so the light and antifurto state one
 * test changes is still there for the next. Tests that need files create them under
 * Server.CLIENT_PATH and delete them in finally blocks.
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// Runs the service as Server.main joins it, on port 8000, and asks it over HTTP.
// Home's tests sign in first: run them through stubs/run, as the README says.
public class ServerTest {

	/**
	 * One HTTP reply; after chiedi, corpo is never null and is an empty array when there is no
	 * body stream.
	 */
	static class Risposta {
		int codice;
		String tipo;
		byte[] corpo;

		String testo() {
			return new String(corpo, StandardCharsets.UTF_8);
		}
	}

	@BeforeClass
	public static void avvia() throws Exception {
		// main returns right after server.start(), and the server keeps serving on its own thread
		// for the whole class; it is never stopped, so port 8000 must be free or every test fails.
		Server.main(new String[0]);
	}

	static Risposta chiedi(String metodo, String percorso, String corpo) throws Exception {
		// 8000 matches the port hard-coded in Server.main.
		return chiedi(8000, metodo, percorso, corpo);
	}

	/**
	 * The explicit port lets keycloakFileMissing reach its own server on a system-chosen port.
	 */
	static Risposta chiedi(int porta, String metodo, String percorso, String corpo) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + porta + percorso).openConnection();
		c.setRequestMethod(metodo);
		// a sign-in that never comes back fails the test instead of hanging it
		c.setReadTimeout(60000);
		// The body is sent only when given, so POST with "" still opens the output stream and
		// sends an empty body, while GET sends none.
		if (corpo != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(corpo.getBytes(StandardCharsets.UTF_8));
		}
		Risposta r = new Risposta();
		r.codice = c.getResponseCode();
		r.tipo = c.getContentType();
		// getInputStream throws for codes of 400 and up, so error bodies are read from
		// getErrorStream, which can be null, hence the empty array on the next line.
		InputStream in = r.codice < 400 ? c.getInputStream() : c.getErrorStream();
		r.corpo = in == null ? new byte[0] : in.readAllBytes();
		return r;
	}

	static void attendi(int codice, String testo, Risposta r) {
		assertEquals(codice, r.codice);
		assertEquals(testo, r.testo());
	}

	@Test
	public void homePageAfterSignIn() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream stampato = new ByteArrayOutputStream();
		// System.out is global, so this also captures what the server's Home prints on its own
		// thread during the sign-in.
		System.setOut(new PrintStream(stampato, true));
		Risposta r;
		try {
			r = chiedi("GET", "/", null);
		}
		finally {
			// Restoring in finally and echoing the capture keeps the log visible even if the
			// request throws.
			System.setOut(out);
			System.out.print(stampato);
		}
		assertTrue(stampato.toString().contains("Token received = true"));
		assertTrue(!stampato.toString().contains("Error:"));
		assertEquals(200, r.codice);
		assertEquals("text/html", r.tipo);
		assertTrue(r.testo().startsWith("<!DOCTYPE html>\n<html>\n<head>\n"));
		assertTrue(r.testo().contains("<h1>Domotica</h1>\n<div id=\"luci\"></div> <!-- the lights -->\n<div id=\"antifurto\"></div>"));
	}

	@Test
	public void keycloakFile() throws Exception {
		Risposta r = chiedi("GET", "/keycloak.json", null);
		assertEquals(200, r.codice);
		assertEquals("text/json", r.tipo);
		assertTrue(r.testo().contains("\"realm\":\"domotica\""));
		// The file must arrive as a single line, with every line break removed.
		assertTrue(!r.testo().contains("\n"));
	}

	@Test
	public void keycloakFileMissing() throws Exception {
		// a Home that has not signed in yet, as on the first request
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/", new Home());
		server.start();
		File file = new File(Server.CLIENT_PATH + "/keycloak.json");
		File altrove = new File(Server.CLIENT_PATH + "/keycloak.json.altrove");
		// The try starts only after a successful rename, so the finally never renames a file that
		// was never moved.
		assertTrue(file.renameTo(altrove));
		try {
			attendi(500, "fail", chiedi(server.getAddress().getPort(), "GET", "/keycloak.json", null));
		}
		finally {
			// Restored even when the assertion fails, because the shared server's tests still read
			// keycloak.json.
			altrove.renameTo(file);
			server.stop(0);
		}
	}

	@Test
	public void homeErrors() throws Exception {
		// "/nothing" reaches Home because "/" is the only context that prefixes it.
		attendi(400, "Invalid URI", chiedi("GET", "/nothing", null));
		assertEquals(405, chiedi("POST", "/", "").codice);
	}

	@Test
	public void luci() throws Exception {
		Risposta r = chiedi("GET", "/luci", null);
		assertEquals(200, r.codice);
		assertTrue(r.testo().contains("\"luogo\":\"ingresso\"") && r.testo().contains("\"luogo\":\"cucina\""));
		// A valid POST answers with the same JSON it was sent.
		attendi(200, "{\"luogo\":\"bagno\"}", chiedi("POST", "/luci", "{\"luogo\":\"bagno\"}"));
		attendi(200, "{\"luce\":\"ok\",\"stato\":true}", chiedi("PUT", "/luci/stato", "{\"luogo\":\"cucina\",\"stato\":true}"));
	}

	@Test
	public void luciErrors() throws Exception {
		assertEquals(400, chiedi("POST", "/luci", "not json").codice);
		// A missing luogo is refused.
		assertEquals(400, chiedi("PUT", "/luci/stato", "{\"stato\":true}").codice);
		assertEquals(405, chiedi("DELETE", "/luci", null).codice);
		assertEquals(404, chiedi("GET", "/luci/x", null).codice);
	}

	@Test
	public void statoAntifurto() throws Exception {
		assertTrue(chiedi("GET", "/antifurto", null).testo().startsWith("{\"stato\":true,\"soglia\":43,"));
		attendi(200, "{\"antifurto\":\"ok\",\"stato\":false}", chiedi("PUT", "/antifurto/stato", "{\"stato\":false}"));
		attendi(200, "{\"stato\":false}", chiedi("GET", "/antifurto/stato", null));
	}

	@Test
	public void allarmeOnlyWhileAntifurtoIsOn() throws Exception {
		chiedi("GET", "/antifurto", null);
		chiedi("PUT", "/antifurto/stato", "{\"stato\":false}");
		// Raising the alarm is refused while the antifurto is off.
		assertEquals(400, chiedi("PUT", "/antifurto/allarme", "{\"stato\":true}").codice);
		// a refused request changes nothing
		attendi(200, "{\"antifurto\":\"ok\",\"stato\":false}", chiedi("PUT", "/antifurto/stato", "{\"stato\":false}"));
		chiedi("PUT", "/antifurto/stato", "{\"stato\":true}");
		attendi(200, "{\"allarme\":\"ok\",\"stato\":true}", chiedi("PUT", "/antifurto/allarme", "{\"stato\":true}"));
		// With the alarm raised, turning the antifurto off is refused and the state stays true.
		assertEquals(400, chiedi("PUT", "/antifurto/stato", "{\"stato\":false}").codice);
		attendi(200, "{\"stato\":true}", chiedi("GET", "/antifurto/stato", null));
		chiedi("GET", "/antifurto", null);
	}

	@Test
	public void attenzioneAndSoglia() throws Exception {
		attendi(200, "{\"attenzione\":30}", chiedi("PUT", "/antifurto/attenzione", "{\"attenzione\":30}"));
		// A non-numeric attenzione is refused.
		assertEquals(400, chiedi("PUT", "/antifurto/attenzione", "{\"attenzione\":\"x\"}").codice);
		attendi(200, "{\"dati\":\"soglia aggiornata\"}", chiedi("PUT", "/antifurto/soglia", "{\"soglia\":40}"));
		assertEquals(405, chiedi("GET", "/antifurto/soglia", null).codice);
		assertEquals(404, chiedi("GET", "/antifurto/x", null).codice);
	}

	@Test
	public void missingPage() throws Exception {
		assertEquals(404, chiedi("GET", "/favicon.ico", null).codice);
	}

	@Test
	public void scripts() throws Exception {
		File cartella = new File(Server.CLIENT_PATH + "/js");
		// mkdir returns false when the folder already exists, so nuova records whether this test
		// made it and may delete it.
		boolean nuova = cartella.mkdir();
		File script = new File(cartella, "prova.js");
		// Expected at 212: the line comment, the standalone block comments and the blank line are
		// dropped, the trailing inline comment is kept, and so is no final newline, leaving 2 of
		// the 8 lines.
		Files.writeString(script.toPath(), "// line\n/* block */\nlet a = 1; /* one */\n\n/*\n  more\n*/\nexport default a;\n");
		try {
			Risposta r = chiedi("GET", "/js/prova.js", null);
			assertEquals("text/javascript", r.tipo);
			attendi(200, "let a = 1; /* one */\nexport default a;", r);
		}
		finally {
			script.delete();
			if (nuova)
				cartella.delete();
		}
		// grafico.js is a file the web app already has, so the same stripping applies to it.
		attendi(200, "class Grafico{}\nexport default Grafico", chiedi("GET", "/js/grafico.js", null));
	}

	@Test
	public void images() throws Exception {
		File cartella = new File(Server.CLIENT_PATH + "/img");
		boolean nuova = cartella.mkdir();
		File immagine = new File(cartella, "prova.png");
		// A 3 by 2 PNG; reading back its width of 3 shows the bytes arrived intact as an image.
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", immagine);
		try {
			Risposta r = chiedi("GET", "/img/prova.png", null);
			assertEquals(200, r.codice);
			assertEquals("image/png", r.tipo);
			assertEquals(3, ImageIO.read(new ByteArrayInputStream(r.corpo)).getWidth());
		}
		finally {
			immagine.delete();
			if (nuova)
				cartella.delete();
		}
		// A missing image gives 404 rather than an empty body.
		assertEquals(404, chiedi("GET", "/img/nessuna.png", null).codice);
	}
}
