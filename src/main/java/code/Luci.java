/*
 * Handles the lights resource without keeping any state, choosing by the last path segment ("luci"
 * or "stato") and the method. GET on luci returns a fixed list, POST echoes the "luogo" value
 * taken from the body, and PUT on stato echoes a parsed boolean. Replies are JSON sent through
 * Helper.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class Luci implements HttpHandler {
	
	public void handle(HttpExchange t) throws IOException {
		URI url = t.getRequestURI();
		// getPath leaves out the query, so "/luci?x=1" still matches "luci".
		String path = url.getPath();
		String URIsplit[] = path.split("/");
		String segmento = URIsplit[URIsplit.length - 1];
		String metodo = t.getRequestMethod();
		
		List<String> aValue = new ArrayList<String>();
		aValue.add("text/json");
		t.getResponseHeaders().put("content-type", aValue);
		
		if (Helper.compareText(segmento,"luci")) {
			if (Helper.compareText(metodo, "GET")) {
				String response = "[" + 
						"{" +
						"\"luogo\":\"ingresso\"," + 
						"\"stato\":true," +
						"\"in\":\"in2\"," +
						"\"out\":\"out2\"" +
						"}," +
						"{" +
						"\"luogo\":\"cucina\"," + 
						"\"stato\":false," +
						"\"in\":\"in3\"," +
						"\"out\":\"out3\"" +
						"}" +
						"]";
				Helper.sendResponse(response, t);
			}
			else if (Helper.compareText(metodo, "POST")) {
				String requestBody = Helper.readBody(t.getRequestBody());
				
				if (Helper.checkJSON(requestBody) && requestBody.contains("\"luogo\"")) {					
					requestBody = requestBody.split("\"luogo\"", 2)[1];
					// For {"luogo": "cucina"} the first split leaves ": \"cucina\"}", and
					// splitting on quotes gives [": ", "cucina", "}"], so index 1 is the value.
					requestBody = requestBody.split("\"", 3)[1];
					requestBody = requestBody.trim();
					
					String response = "{\"luogo\":\"" + requestBody + "\"}";
					Helper.sendResponse(response, t);
				}
				else {
					Helper.badRequest(t);
				}
			}
			else
				Helper.methodNotAllowed(t);
		}
		
		else if (Helper.compareText(segmento, "stato")) {
			if (Helper.compareText(metodo, "PUT")) {
				String requestBody = Helper.readBody(t.getRequestBody());
				
				// The body must contain "luogo", but the value read is the one after "stato".
				if (Helper.checkJSON(requestBody) && requestBody.contains("\"luogo\"")) {					
					requestBody = requestBody.split("\"stato\"", 2)[1];
					// For {"luogo":"x","stato":true} the text is ":true}", which splits into ""
					// and "true}", and the next two splits reduce it to "true".
					requestBody = requestBody.split(":", 3)[1];
					requestBody = requestBody.split(",", 2)[0];
					requestBody = requestBody.split("}", 2)[0];
					requestBody = requestBody.trim();
					try {
						// Any text other than "true", in any case, gives false without an
						// exception.
						boolean stato = Boolean.parseBoolean(requestBody);
						String response = "{\"luce\":\"ok\",\"stato\":" + stato + "}";
						Helper.sendResponse(response, t);
					} catch (Exception e) {
						System.out.println("Conversion error.\t" + requestBody);
						e.printStackTrace();
						Helper.badRequest(t);
					}
				}
				else {
					Helper.badRequest(t);
				}
			}
			else {
				Helper.methodNotAllowed(t);
			}
		}
		else
			Helper.pageNotFound(t);
	}
}
