/*
 * Static helpers that all the handlers share: four senders that write a fixed JSON body with a
 * status code, a case-insensitive comparison, a body reader and a JSON-object check. Each sender
 * sends headers and then closes the body, so a handler may call only one of them per exchange.
 */
package code;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

	public static void sendResponse(String response, HttpExchange t) throws IOException {
		System.out.println(response);
		// The length comes from the same getBytes() call form that is written next, so the
		// declared Content-Length matches the bytes sent.
		t.sendResponseHeaders(200, response.getBytes().length);
		OutputStream os = t.getResponseBody();
		os.write(response.getBytes());
		os.close();
	}
	public static void badRequest(HttpExchange t) throws IOException {
		System.out.println("Errors in the request!");
		String response = "{\"message\":\"Errors in the request!\"}";
		t.sendResponseHeaders(400, response.getBytes().length);
		OutputStream os = t.getResponseBody();
		os.write(response.getBytes());
		os.close();
	}
	public static void pageNotFound(HttpExchange t) throws IOException {
		System.out.println("Page not found!");
		String response = "{\"message\":\"Page not found!\"}";
		t.sendResponseHeaders(404, response.getBytes().length);
		OutputStream os = t.getResponseBody();
		os.write(response.getBytes());
		os.close();
	}
	public static void methodNotAllowed(HttpExchange t) throws IOException {
		System.out.println("Method not allowed!");
		String response = "{\"message\":\"Method not allowed!\"}";
		t.sendResponseHeaders(405, response.getBytes().length);
		OutputStream os = t.getResponseBody();
		os.write(response.getBytes());
		os.close();
	}
	
	public static boolean compareText(String x, String y) {
		// Ignores case, so "get" matches "GET" and "/Keycloak.json" matches "/keycloak.json".
		return x.compareToIgnoreCase(y) == 0;
	}
	
	public static String readBody(InputStream entity) {
		StringBuffer text = new StringBuffer();
		try {
			int c;
			// Reads one byte at a time and casts each to a char, so ASCII comes through intact but
			// a multi-byte UTF-8 character turns into several chars.
			while ((c = entity.read()) != -1)
				text.append((char)c);
		} catch (IOException e) {
			// On a read error the text read so far is still returned.
			e.printStackTrace();
		}
		return text.toString();
	}
	
	public static boolean checkJSON(String text) {
		try {
			// True only when org.json parses the text as an object; "[1]" or an empty body return
			// false.
			new JSONObject(text);
			return true;
		}
		catch(JSONException ex) {
			return false;
		}
	}
}
