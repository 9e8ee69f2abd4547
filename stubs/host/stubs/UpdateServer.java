// Stands in for the update server that AutoUpdateApk asks (it can't be had here): a small HTTP
// server on this machine, serving the version and the apk found in a folder.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves a folder holding {@code version.txt} (the newest versionCode) and {@code <package>.apk}:
 * <ul>
 * <li>{@code GET /version?package=P&versionCode=N}: the newest versionCode as text (404 when the
 * folder has no apk for P);</li>
 * <li>{@code GET /apk?package=P}: the bytes of {@code P.apk}.</li>
 * </ul>
 * Listens on 127.0.0.1 on a free port; {@link #getAddress()} is what the app's update setting
 * takes.
 */
public class UpdateServer {

	private final HttpServer server;
	private final File folder;

	public UpdateServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/version", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File apk = apkOf(exchange);
				if (!apk.isFile()) {
					reply(exchange, 404, new byte[0]);
					return;
				}
				String version = new String(Files.readAllBytes(new File(UpdateServer.this.folder, "version.txt").toPath()),
						StandardCharsets.UTF_8).trim();
				reply(exchange, 200, version.getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/apk", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File apk = apkOf(exchange);
				if (!apk.isFile()) {
					reply(exchange, 404, new byte[0]);
					return;
				}
				reply(exchange, 200, Files.readAllBytes(apk.toPath()));
			}
		});
		server.start();
	}

	/** e.g. "http://127.0.0.1:40123" */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private File apkOf(HttpExchange exchange) {
		String packageName = "";
		String query = exchange.getRequestURI().getQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("package="))
					packageName = pair.substring("package=".length());
			}
		}
		return new File(folder, packageName + ".apk");
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
