/*
 * Serves text files under Server.CLIENT_PATH to GET requests. The content is trimmed line by line,
 * with whole-line comments and blank lines dropped. When a file cannot be read, it sends a
 * generated JavaScript module whose default export is an empty class, named after the requested
 * file. The content type comes from the first characters of the path.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Resources implements HttpHandler {

	public void handle(HttpExchange t) throws IOException {
		URI path = t.getRequestURI();
		if (Helper.compareText(t.getRequestMethod(),"GET")) {
			String mybody = getLocalPage(path.toASCIIString());
			if (mybody.equals("fail")) {
				// missing module: serve an empty default-exported class instead
				String splitPath[] = path.toASCIIString().split("/");
				String moduleFile = splitPath[splitPath.length - 1];
				// For "/js/widget.min.js" the file is "widget.min.js", the name becomes "widget"
				// and then "Widget". Any unreadable path gets this stub, including a CSS path.
				String moduleName = moduleFile.split("\\.")[0];
				moduleName = moduleName.substring(0,1).toUpperCase() + moduleName.substring(1);
				mybody = "class "+ moduleName +"{}\nexport default " + moduleName; 
			}
			List<String> aValue = new ArrayList<String>();
			// Takes the three characters after the leading slash: "/js/app.js" gives "js/", and
			// "/css/a.css" gives "css".
			switch(path.toASCIIString().substring(1,4)) {
				case "js/" : {
					aValue.add("text/javascript");
					break;
				}
				case "css" : {
					aValue.add("text/css");
					break;
				}
				default : {
					aValue.add("text");
					break;
				}
			}
			
			t.getResponseHeaders().put("content-type", aValue);
			// The reply is always 200, the stub included.
			t.sendResponseHeaders(200, mybody.getBytes().length);
			OutputStream os = t.getResponseBody();
			os.write(mybody.getBytes());
			os.close();
		}
		else {
			Helper.methodNotAllowed(t);
		}
	}
	
	private static String getLocalPage(String path) {
		String fullPath = Server.CLIENT_PATH + path;
		StringBuilder out = new StringBuilder();
		BufferedReader br = null;
		try {
			// a path that leaves the client folder is answered as a missing file
			if (!Paths.get(fullPath).normalize().startsWith(Paths.get(Server.CLIENT_PATH)))
				throw new FileNotFoundException(fullPath);
			FileReader fr = new FileReader(fullPath);
			br = new BufferedReader(fr);
			
			String line;
			// true while inside a multi-line block comment
			boolean begin = false;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				// Skips only lines that begin with "//" or are a whole block comment; code
				// followed by a trailing "// note" is kept.
				if((line.startsWith("/*") && line.endsWith("*/")) || line.startsWith("//"))
					continue;
				else if (line.startsWith("/*")) {
					// The opening line of a multi-line block comment is dropped.
					begin = true;
				}
				else if (begin && line.endsWith("*/")) {
					// The closing line is dropped as well.
					begin = false;
				}
				else if (!begin && line.length() > 0) {
					out.append(line).append("\n");
				}
			}
		}
		catch(FileNotFoundException e) {
			System.out.println("Unable to open file '" + fullPath + "'");
			return "fail";
		}
		catch(IOException e) {
			System.out.println("Error reading file '" + fullPath + "'");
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
		// An empty or all-comment file gives "", which is sent as an empty 200 reply, not the
		// stub.
		if (out.length() == 0)
			return "";
		// Drops the last appended newline, so the output has no trailing newline.
		return out.substring(0, out.length()-1);
	}
}
