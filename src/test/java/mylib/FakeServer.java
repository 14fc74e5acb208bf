/*
 * Stands in for the task server in tests as the dispatcher of an okhttp MockWebServer. Each
 * multipart request is parsed into a form map, recorded, and answered by the supplier registered
 * for its ask field, or with 404 when none is registered. The constructor points Status.SERVER at
 * the fake and resets Status.UID, the torrent slots and the data folder. Each test therefore
 * creates one before driving the code under test.
 */
package mylib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

// the task server in tests: answers each ask as told, records each form and each uploaded file
class FakeServer extends Dispatcher {
	static final Path RUN = Path.of(System.getProperty("user.dir"));
	final MockWebServer server = new MockWebServer();
	final Map<String, Supplier<MockResponse>> answers = new ConcurrentHashMap<>();
	final List<Map<String, String>> forms = new CopyOnWriteArrayList<>();
	final Map<String, byte[]> files = new ConcurrentHashMap<>();

	FakeServer() throws IOException {
		server.setDispatcher(this);
		server.start();
		Status.SERVER = "http://127.0.0.1:" + server.getPort();
		Status.UID = null;
		Status.torrent = new Torrent[Status.TASK_COUNT];
		DELETE(RUN.resolve("data").toFile());
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		Map<String, String> form = new HashMap<>();
		try (MultipartReader reader = new MultipartReader(request.getBody(), request.getHeader("Content-Type").split("boundary=")[1])) {
			for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
				String disposition = part.headers().get("Content-Disposition");
				// The "; " before name= keeps the filename= parameter from matching here.
				String name = disposition.replaceAll(".*; name=\"([^\"]*)\".*", "$1");
				if (name.equals("file")) {
					// Parts are read in order, so a file part is keyed by the kinopoisk_id and
					// size fields sent before it, for example 51/144/index.m3u8.
					files.put(form.get("kinopoisk_id") + "/" + form.get("size") + "/" + disposition.replaceAll(".*filename=\"([^\"]*)\".*", "$1"), part.body().readByteArray());
				} else {
					form.put(name, part.body().readUtf8());
				}
			}
		} catch (IOException e) {
			return new MockResponse().setResponseCode(400);
		}
		// Recorded even when no answer is set, so asked also counts requests that got 404.
		forms.add(form);
		Supplier<MockResponse> answer = answers.get(form.get("ask"));
		// The supplier runs once per request, so a test can change the reply between calls.
		return answer != null ? answer.get() : new MockResponse().setResponseCode(404);
	}

	long asked(String ask) {
		return forms.stream().filter(form -> ask.equals(form.get("ask"))).count();
	}

	/**
	 * Polls every 200 ms until the deadline, then checks once more, so a condition that turns true
	 * at the last moment still passes.
	 */
	static boolean WAIT(int seconds, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200)) {
			if (condition.getAsBoolean()) return true;
		}
		return condition.getAsBoolean();
	}

	static void DELETE(File file) {
		File[] files = file.listFiles();
		if (files != null) for (File child : files) DELETE(child);
		file.delete();
	}

	/**
	 * Builds one task in the JSON shape the worker takes, with sound_id and file_id fixed at 1;
	 * hls is raw JSON such as [144,240].
	 */
	static String TASK(int kinopoisk_id, String file_path, String hls) {
		return "{\"kinopoisk_id\":" + kinopoisk_id + ",\"sound_id\":1,\"file_id\":1,\"file_path\":\"" + file_path + "\",\"hls\":" + hls + "}";
	}

	static void WRITE_TASK(int kinopoisk_id, String file_path, String hls) throws IOException {
		Files.createDirectories(RUN.resolve("data/" + kinopoisk_id));
		Files.writeString(RUN.resolve("data/" + kinopoisk_id + "/json"), TASK(kinopoisk_id, file_path, hls));
	}
}
