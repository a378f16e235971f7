/*
 * Serves GET requests for images stored under Server.CLIENT_PATH at the request path. Each file is
 * decoded with ImageIO and re-encoded as PNG before sending, so every reply is image/png. A file
 * that cannot be read or decoded gets a 404.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ImageRes implements HttpHandler {
	public void handle(HttpExchange t) throws IOException {
		URI path = t.getRequestURI();
		if (Helper.compareText(t.getRequestMethod(),"GET")) {
			// The ASCII form keeps percent escapes and any query, so "/img/a%20b.png" looks for a
			// file name that contains "%20" literally.
			BufferedImage image = getLocalImage(path.toASCIIString());
			// ImageIO.read also returns null when no reader knows the format, so unsupported files
			// get a 404 as well.
			if (image == null) {
				Helper.pageNotFound(t);
				return;
			}
			
			List<String> aValue = new ArrayList<String>();
			aValue.add("image/png");

			OutputStream os = t.getResponseBody();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The image is buffered first so its byte count is known before the headers are sent.
			ImageIO.write(image, "png", baos);
			baos.flush();


			byte[] imageInBytes = baos.toByteArray();

			t.getResponseHeaders().put("content-type", aValue);
			t.sendResponseHeaders(200, imageInBytes.length);
			os.write(imageInBytes);
			os.close();
		}
		else {
			Helper.methodNotAllowed(t);
		}
	}
	
	private BufferedImage getLocalImage(String path) {
		String fullPath = Server.CLIENT_PATH + path;
		try {
			// a path that leaves the client folder is answered as a missing image
			if (!Paths.get(fullPath).normalize().startsWith(Paths.get(Server.CLIENT_PATH)))
				return null;
			// If the path names a missing file, ImageIO throws IOException, which becomes null.
			return ImageIO.read(new File(fullPath));
		}
		catch(IOException e) {
			System.out.println("Error reading file '" + fullPath + "'");
			return null;
		}
	}
}
