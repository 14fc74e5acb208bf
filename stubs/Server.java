// Stand-in for the task server behind post.php. It hands out the tasks of DIR/tasks.json, each once,
// serves DIR/<kinopoisk_id>.torrent and DIR/MASTER_JAR.jar, and stores uploads under DIR/upload/.
// Run: java -cp target/MASTER_JAR.jar stubs/Server.java DIR [PORT]
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MultipartReader;
import okio.Okio;

public class Server {
	static int handedOut = 0;

	public static void main(String[] args) throws Exception {
		Path dir = Path.of(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8080), 0);
		server.createContext("/post.php", exchange -> {
			try {
				ANSWER(exchange, dir);
			} catch (Exception e) {
				e.printStackTrace();
				REPLY(exchange, 500, new byte[0]);
			}
		});
		server.start();
		System.out.println("post.php on " + server.getAddress());
	}

	static void ANSWER(HttpExchange exchange, Path dir) throws Exception {
		Map<String, String> form = new HashMap<>();
		byte[] file = null;
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())), type.substring(type.indexOf("boundary=") + 9));
		for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
			String disposition = part.headers().get("Content-Disposition");
			String name = PARAM(disposition, "name");
			if (name.equals("file")) {
				form.put("file", PARAM(disposition, "filename"));
				file = part.body().readByteArray();
			} else {
				form.put(name, part.body().readUtf8());
			}
		}
		String ask = form.get("ask"), id = form.get("kinopoisk_id");
		System.out.println("ask=" + ask + " uid=" + form.get("uid") + (id != null ? " kinopoisk_id=" + id : ""));
		Path jar = dir.resolve("MASTER_JAR.jar");
		switch (ask) {
			case "task": {
				JsonArray tasks = JsonParser.parseString(Files.readString(dir.resolve("tasks.json"))).getAsJsonArray();
				JsonArray answer = new JsonArray();
				for (int n = Integer.parseInt(form.get("get")); n > 0 && handedOut < tasks.size(); n--) answer.add(tasks.get(handedOut++));
				REPLY(exchange, 200, answer.toString().getBytes());
				break;
			}
			case "torrent": {
				Path torrent = dir.resolve(Integer.parseInt(id) + ".torrent");
				if (Files.exists(torrent)) REPLY(exchange, 200, Files.readAllBytes(torrent));
				else REPLY(exchange, 404, new byte[0]);
				break;
			}
			case "upload": {
				Path target = dir.resolve("upload/" + Integer.parseInt(id) + "/" + Integer.parseInt(form.get("size")) + "/" + Path.of(form.get("file")).getFileName());
				Files.createDirectories(target.getParent());
				Files.write(target, file);
				REPLY(exchange, 200, "ok".getBytes());
				break;
			}
			case "update": {
				String md5 = Files.exists(jar) ? String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(jar)))) : "";
				REPLY(exchange, 200, md5.getBytes());
				break;
			}
			case "jar":
				REPLY(exchange, 200, Files.readAllBytes(jar));
				break;
			default:
				REPLY(exchange, 400, new byte[0]);
		}
	}

	static String PARAM(String disposition, String key) {
		Matcher matcher = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(disposition);
		return matcher.find() ? matcher.group(1) : null;
	}

	static void REPLY(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
