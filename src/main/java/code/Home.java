/*
 * Serves the home page for "/" and the Keycloak client configuration for "/keycloak.json", to GET
 * only. While no token is held, each request first tries a Keycloak desktop login from the
 * configuration file under Server.CLIENT_PATH; a failure is only logged, so the attempt repeats on
 * the next request. The home page is read with HTML comment lines and blank lines dropped, and the
 * configuration is parsed and re-serialized. A file helper that fails returns the string "fail",
 * which the handler turns into a 500 reply.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.keycloak.OAuthErrorException;
import org.keycloak.adapters.ServerRequest;
import org.keycloak.adapters.installed.KeycloakInstalled;
import org.keycloak.common.VerificationException;
import org.keycloak.representations.AccessToken;

public class Home implements HttpHandler {
	
	/**
	 * Created on each login attempt and kept afterwards for logging.
	 */
	private KeycloakInstalled kcs = null;
	/**
	 * Once this is non-null, later requests skip the login.
	 */
	private AccessToken token = null;

	public void handle(HttpExchange t) throws IOException {
		// The login runs inside request handling, so this request waits until loginDesktop
		// returns.
		if (token == null) {
			String fileName = Server.CLIENT_PATH + "/keycloak.json";
			try {
				File file = new File(fileName);
				FileInputStream kc_stream = new FileInputStream(file);
				kcs = new KeycloakInstalled(kc_stream);
				System.out.println("listen port = " + kcs.getListenPort());
				System.out.println("listen hostname = " + kcs.getListenHostname());
				kcs.loginDesktop();
				token = kcs.getToken();
			}
			catch(FileNotFoundException e) {
				System.out.println("Unable to open file '" + fileName + "'");
			}
			catch(IOException | VerificationException | OAuthErrorException | URISyntaxException | ServerRequest.HttpFailure | InterruptedException e) {
				System.out.println("Error: " + e.getMessage());
			}
		}
		System.out.println("keycloak object = " + kcs);
		System.out.println("Token received = " + (kcs != null && kcs.getTokenString() != null));
		
		URI path = t.getRequestURI();
		// The whole URI string is compared, so "/?x=1" does not count as the home page and gets
		// 400.
		boolean homePage = Helper.compareText(path.toString(), "/");
		boolean keycloakFile = Helper.compareText(path.toString(), "/keycloak.json");
		if (!homePage && !keycloakFile) {
			String errorMsg = "Invalid URI";
			OutputStream os = t.getResponseBody();
			t.sendResponseHeaders(400, errorMsg.getBytes().length);
			os.write(errorMsg.getBytes());
			os.close();
		}
		else {
			String method = t.getRequestMethod();
			if (Helper.compareText(method,"GET")) {
				String msg = null;
				List<String> aValue = new ArrayList<String>();
				if (homePage) {
					msg = getHomePage();
					aValue.add("text/html");
				}
				else if (keycloakFile) {
					msg = getKeycloak();
					aValue.add("text/json");
				}
					
				// "fail" from a helper becomes a 500 whose body is that same word.
				if (msg == null || Helper.compareText(msg, "fail")) {
					t.sendResponseHeaders(500, msg.getBytes().length);
					OutputStream os = t.getResponseBody();
					os.write(msg.getBytes());
					os.close();
				}
				else {
					// The content type is set only on success.
					t.getResponseHeaders().put("content-type", aValue);
					t.sendResponseHeaders(200, msg.getBytes().length);
					OutputStream os = t.getResponseBody();
					os.write(msg.getBytes());
					os.close();
				}
			}
			else {
				Helper.methodNotAllowed(t);
			}
		}
	}
	
	private static String getHomePage() {
		BufferedReader br = null;
		String path = Server.CLIENT_PATH + "/index.html";
		StringBuilder homePage = new StringBuilder(); 
		if (getExtension(path).length() == 0)
			path = path + ".html";
		try {
			FileReader fr = new FileReader(path);
			br = new BufferedReader(fr);
			
			String line;
			// true while inside a multi-line HTML comment
			boolean begin = false;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				// A line that both opens and closes a comment is skipped entirely.
				if(line.startsWith("<!--") && line.endsWith("-->"))
					continue;
				else if (line.startsWith("<!--")) {
					// The line that opens a multi-line comment is dropped.
					begin = true;
				}
				else if (begin && line.endsWith("-->")) {
					// The closing line is dropped too; for "<!-- a", "b", "c -->" all three lines
					// are dropped.
					begin = false;
				}
				else if (!begin && line.length() > 0) {
					// Lines are trimmed, and blank lines are not kept, so the page comes out
					// unindented.
					homePage.append(line).append("\n");
				}
			}
		}
		catch(FileNotFoundException e) {
			System.out.println("Unable to open file '" + path + "'");
			return "fail";
		}
		catch(IOException e) {
			System.out.println("Error reading file '" + path + "'");
			return "fail";
		}
		finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				System.out.println("Error closing bufferedReader");
			}
		}
		return homePage.toString();
	}
	
	private static String getKeycloak() {
		BufferedReader br = null;
		String path = Server.CLIENT_PATH + "/keycloak.json";
		StringBuilder file = new StringBuilder(); 
		try {
			FileReader fr = new FileReader(path);
			br = new BufferedReader(fr);
			
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				// Trimmed lines are joined with no separator, which still parses as the same JSON
				// unless a string value spans lines.
				file.append(line);
			}
			
			JSONObject keycloak = new JSONObject(file.toString());
			// Re-serializing gives compact JSON, and a JSONException from parsing becomes "fail".
			return keycloak.toString();
		}
		catch(FileNotFoundException e) {
			System.out.println("Unable to open file '" + path + "'");
			return "fail";
		}
		catch(IOException e) {
			System.out.println("Error reading file '" + path + "'");
			return "fail";
		}
		catch(JSONException e) {
			System.out.println("The file doesn't contain a JSON '" + path + "'");
			return "fail";
		}
		finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				System.out.println("Error closing bufferedReader");
			}
		}
	}
	
	private static String getExtension(String URI) {
		int i;
		// Scans back from the end for '.' or '/', stopping at index 1; "a/b.txt" yields "txt", and
		// "a/b" stops at '/' and yields "".
		for (i = URI.length()-1; i > 0; i--)
			if (URI.charAt(i) == '.' || URI.charAt(i) == '/')
				break;

		if (URI.charAt(i) == '.') {
			return URI.substring(i+1);
		}
		else return "";
	}
}
