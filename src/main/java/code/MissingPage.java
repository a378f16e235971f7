/*
 * Answers every request it receives with Helper's 404 JSON reply, whatever the method or path.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class MissingPage implements HttpHandler {
	public void handle(HttpExchange t) throws IOException {
		Helper.pageNotFound(t);
	}
}
