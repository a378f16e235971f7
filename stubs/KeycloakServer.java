// Stand-in for the Keycloak server (a sign-in service, not rebuilt), on the JDK alone: `java stubs/KeycloakServer.java`
// listens on localhost:8180, the auth-server-url of webapp/public/keycloak.json. It signs in without a form, and does
// the OpenID Connect work that keycloak-installed-adapter asks of any realm: discovery, authorization code, tokens
// signed RS256 with a key pair made at start, and that key's JWKS.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class KeycloakServer {

	static final String BASE = "http://localhost:8180";
	static final String KID = UUID.randomUUID().toString();
	static final String UTENTE = UUID.randomUUID().toString();
	static KeyPair chiavi;
	// codes issued and not used yet, with the redirect_uri each was issued for
	static final Map<String, String> codici = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws Exception {
		KeyPairGenerator generatore = KeyPairGenerator.getInstance("RSA");
		generatore.initialize(2048);
		chiavi = generatore.generateKeyPair();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8180), 0);
		server.createContext("/realms/", KeycloakServer::handle);
		server.start();
		System.out.println("Keycloak stand-in listening on " + BASE);
	}

	static void handle(HttpExchange t) throws IOException {
		String[] parti = t.getRequestURI().getPath().split("/", 4);
		String issuer = BASE + "/realms/" + parti[2];
		String oidc = issuer + "/protocol/openid-connect";
		String resto = parti.length > 3 ? parti[3] : "";
		if (resto.equals(".well-known/openid-configuration")) {
			rispondi(t, 200, "{\"issuer\":\"" + issuer + "\",\"authorization_endpoint\":\"" + oidc + "/auth\",\"token_endpoint\":\"" + oidc
					+ "/token\",\"end_session_endpoint\":\"" + oidc + "/logout\",\"jwks_uri\":\"" + oidc + "/certs\"}");
		}
		else if (resto.equals("protocol/openid-connect/auth")) {
			// Any realm, client_id and redirect_uri are accepted here, unlike Keycloak, which
			// refuses an unknown realm or client and a redirect_uri the client has not registered.
			Map<String, String> p = parametri(t.getRequestURI().getRawQuery());
			String codice = UUID.randomUUID().toString();
			codici.put(codice, p.get("redirect_uri"));
			String uri = p.get("redirect_uri") + (p.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + codice
					+ "&state=" + URLEncoder.encode(p.getOrDefault("state", ""), StandardCharsets.UTF_8);
			t.getResponseHeaders().add("Location", uri);
			rispondi(t, 302, "");
		}
		else if (resto.equals("protocol/openid-connect/token") && t.getRequestMethod().equals("POST")) {
			Map<String, String> p = parametri(new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String redirect = p.get("code") == null ? null : codici.remove(p.get("code"));
			// No client secret is checked, unlike Keycloak, which authenticates confidential
			// clients at the token endpoint.
			if (!"authorization_code".equals(p.get("grant_type")) || redirect == null || !redirect.equals(p.get("redirect_uri"))) {
				rispondi(t, 400, "{\"error\":\"invalid_grant\"}");
				return;
			}
			long ora = System.currentTimeMillis() / 1000;
			String comuni = "\"iss\":\"" + issuer + "\",\"sub\":\"" + UTENTE + "\",\"iat\":" + ora + ",\"exp\":" + (ora + 300)
					+ ",\"azp\":\"" + p.get("client_id") + "\",\"preferred_username\":\"utente\"";
			// The reply carries no refresh_token, unlike Keycloak, whose authorization-code
			// response includes one.
			rispondi(t, 200, "{\"access_token\":\"" + firma("{" + comuni + ",\"typ\":\"Bearer\"}") + "\",\"id_token\":\""
					+ firma("{" + comuni + ",\"typ\":\"ID\",\"aud\":\"" + p.get("client_id") + "\"}")
					+ "\",\"token_type\":\"Bearer\",\"expires_in\":300}");
		}
		else if (resto.equals("protocol/openid-connect/certs")) {
			RSAPublicKey chiave = (RSAPublicKey) chiavi.getPublic();
			rispondi(t, 200, "{\"keys\":[{\"kid\":\"" + KID + "\",\"kty\":\"RSA\",\"alg\":\"RS256\",\"use\":\"sig\",\"n\":\""
					+ base64(intero(chiave.getModulus())) + "\",\"e\":\"" + base64(intero(chiave.getPublicExponent())) + "\"}]}");
		}
		else {
			rispondi(t, 404, "{\"error\":\"not found\"}");
		}
	}

	static String firma(String claims) throws IOException {
		try {
			String dati = base64(("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + KID + "\"}").getBytes(StandardCharsets.UTF_8))
					+ "." + base64(claims.getBytes(StandardCharsets.UTF_8));
			Signature firma = Signature.getInstance("SHA256withRSA");
			firma.initSign(chiavi.getPrivate());
			firma.update(dati.getBytes(StandardCharsets.US_ASCII));
			return dati + "." + base64(firma.sign());
		}
		catch (Exception e) {
			throw new IOException(e);
		}
	}

	// big-endian bytes of a positive number, without the sign byte
	static byte[] intero(BigInteger n) {
		byte[] b = n.toByteArray();
		return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	static String base64(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static Map<String, String> parametri(String testo) {
		Map<String, String> p = new HashMap<String, String>();
		if (testo != null)
			for (String coppia : testo.split("&")) {
				String[] kv = coppia.split("=", 2);
				if (kv.length == 2)
					p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		return p;
	}

	static void rispondi(HttpExchange t, int codice, String testo) throws IOException {
		byte[] b = testo.getBytes(StandardCharsets.UTF_8);
		t.getResponseHeaders().add("Content-Type", "application/json");
		t.sendResponseHeaders(codice, codice == 302 ? -1 : b.length);
		OutputStream os = t.getResponseBody();
		os.write(b);
		os.close();
	}
}
