/*
 * Answers HTTP requests for a small alarm controller, choosing a branch by the last segment of the
 * request URI (antifurto, stato, allarme, attenzione, soglia) and then by method, and always
 * replying with JSON through Helper. Two flags live in the handler instance and persist between
 * requests: an enabled flag and an alarm-active flag. PUT on stato and allarme change them under
 * one rule: the alarm may only be active while the system is enabled. A GET on antifurto returns a
 * fixed snapshot and resets both flags to enabled and not alarmed.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Antifurto implements HttpHandler {

	/**
	 * Enabled flag; starts true and is changed by GET antifurto and PUT stato.
	 */
	private boolean statoAntifurto = true;
	/**
	 * Alarm-active flag; starts false and is changed by GET antifurto and PUT allarme.
	 */
	private boolean statoAllarme = false;
	
	public void handle(HttpExchange t) throws IOException {
		// The full URI string includes any query, so "/stato?x=1" ends in "stato?x=1" and falls
		// through to 404; a trailing slash is harmless because split drops trailing empty strings.
		String URIsplit[] = t.getRequestURI().toString().split("/");
		String segmento = URIsplit[URIsplit.length - 1];
		String metodo = t.getRequestMethod();
		
		List<String> aValue = new ArrayList<String>();
		// The header is set before branching, so error replies from Helper carry it too, since
		// Helper sends headers afterwards.
		aValue.add("text/json");
		t.getResponseHeaders().put("content-type", aValue);
		
		if (Helper.compareText(segmento, "antifurto")) {
			if (Helper.compareText(metodo, "GET")) {
				String response = "{" + 
						"\"stato\":true," +
						"\"soglia\":43," +
						"\"attenzione\":21," +
						"\"allarme\":false," +
						"\"sensori\":[{" +
							"\"in0\":8" +
							"},{" +
							"\"in2\":3" +
							"}]" +
						"}";
				// Whatever state PUT requests left behind, this read resets both flags.
				statoAntifurto = true;
				statoAllarme = false;
				Helper.sendResponse(response, t);
			}
			else
				Helper.methodNotAllowed(t);
		}
		
		else if (Helper.compareText(segmento, "stato")) {
			if (Helper.compareText(metodo, "GET")) {
				String response = "{\"stato\":" + statoAntifurto + "}";
				Helper.sendResponse(response, t);
			}
			else if (Helper.compareText(metodo, "PUT")) {
				String requestBody = Helper.readBody(t.getRequestBody());
				
				if (Helper.checkJSON(requestBody) && requestBody.contains("\"stato\"")) {					
					// Pulls the raw value text after the "stato" key; for {"stato": true, "x":1}
					// the steps give ": true, \"x\":1}", then " true, \"x\":1}", then " true",
					// then "true".
					requestBody = (requestBody.split("\"stato\"", 2))[1];
					requestBody = (requestBody.split(":", 2))[1];
					requestBody = (requestBody.split(",", 2))[0];
					requestBody = (requestBody.split("}", 2))[0];
					requestBody = requestBody.trim();

					try {
						boolean statoAntifurtoAttuale = statoAntifurto;
						// parseBoolean never throws: only "true" in any case gives true, so "1" or
						// a quoted "\"true\"" turns the system off.
						statoAntifurto = Boolean.parseBoolean(requestBody);
						if (statoAntifurtoAttuale == statoAntifurto)
							System.out.println("\tRicevuto stato antifurto gia' assegnato");
						
						// Turning the system off while the alarm is active is refused; the old
						// value is restored first, so a 400 leaves the state unchanged.
						if (statoAllarme && !statoAntifurto) {
							statoAntifurto = statoAntifurtoAttuale;
							Helper.badRequest(t);
						}
						else {
							String response = "{\"antifurto\":\"ok\",\"stato\":"+ statoAntifurto + "}";
							Helper.sendResponse(response, t);
						}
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
			else
				Helper.methodNotAllowed(t);
		}
		
		else if (Helper.compareText(segmento, "allarme")) {
			if (Helper.compareText(metodo, "GET")) {
				// Returns fixed text and does not report the alarm flag.
				String response = "{\"dati\":\"ecco l'allarme\"}";
				Helper.sendResponse(response, t);
			}
			
			else if (Helper.compareText(metodo, "PUT")) {
				String requestBody = Helper.readBody(t.getRequestBody());
				
				if (Helper.checkJSON(requestBody) && requestBody.contains("\"stato\"")) {					
					requestBody = (requestBody.split("\"stato\"", 2))[1];
					requestBody = (requestBody.split(":", 2))[1];
					requestBody = (requestBody.split(",", 2))[0];
					requestBody = (requestBody.split("}", 2))[0];
					requestBody = requestBody.trim();
					
					try {
						boolean statoAllarmeAttuale = statoAllarme;
						statoAllarme = Boolean.parseBoolean(requestBody);
						if (statoAllarmeAttuale == statoAllarme)
							System.out.println("\tRicevuto stato allarme gia' assegnato");
						
						// Raising the alarm needs the system enabled; lowering it is always
						// accepted.
						if (statoAllarme && !statoAntifurto) {
							statoAllarme = statoAllarmeAttuale;
							Helper.badRequest(t);
						}
						else {
							String response = "{\"allarme\":\"ok\",\"stato\":" + statoAllarme + "}";
							Helper.sendResponse(response, t);
						}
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
			else 
				Helper.methodNotAllowed(t);
		}
		
		else if (Helper.compareText(segmento, "attenzione")) {
			if (Helper.compareText(metodo, "PUT")) {
				String requestBody = Helper.readBody(t.getRequestBody());
				
				if (Helper.checkJSON(requestBody) && requestBody.contains("\"attenzione\"")) {					
					requestBody = requestBody.split("\"attenzione\"", 2)[1];
					requestBody = (requestBody.split(":", 2))[1];
					requestBody = (requestBody.split(",", 2))[0];
					requestBody = (requestBody.split("}", 2))[0];
					requestBody = requestBody.trim();
					try {
						// The value is checked as an int and echoed but not kept; "2.5" or ""
						// throw NumberFormatException and give 400.
						int attenzione = Integer.parseInt(requestBody);
						String response = "{\"attenzione\":" + attenzione + "}";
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
		
		else if (Helper.compareText(segmento, "soglia")) {
			if (Helper.compareText(metodo, "PUT")) {
				// The body is only logged: it is not validated, and the reply is always 200.
				String requestBody = Helper.readBody(t.getRequestBody());
				System.out.println(requestBody);
				String response = "{\"dati\":\"soglia aggiornata\"}";
				Helper.sendResponse(response, t);
			}
			else {
				Helper.methodNotAllowed(t);
			}
		}
		
		
		else
			Helper.pageNotFound(t);
	}
}
