/*
 * Tests the HLS path against the fake server. One test makes a 15-second clip with ffmpeg, lets
 * FFMPEG cut it to heights 144 and 240, and checks that every segment reached the server byte for
 * byte. The other builds marker files by hand and checks that a task finishes only after its last
 * height is uploaded.
 */
package mylib;

import static mylib.FakeServer.RUN;
import static mylib.FakeServer.WAIT;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import okhttp3.mockwebserver.MockResponse;

class HLSTest {
	FakeServer fake;

	@BeforeEach
	void setUp() throws Exception {
		fake = new FakeServer();
		Status.UID = "uid";
		// The default upload reply is 200; the second test overrides it.
		fake.answers.put("upload", () -> new MockResponse().setBody("ok"));
	}

	@Test
	void cutsEachHeightWithMarkersAndUploadsIt() throws Exception {
		Path service = RUN.resolve("ffmpeg.torrent.service");
		// The run folder needs ffmpeg.torrent.service; it is linked to the stub copy two folders
		// up and left in place for later runs.
		if (!Files.exists(service)) Files.createSymbolicLink(service, RUN.resolve("../../stubs/ffmpeg.torrent.service").normalize());
		FakeServer.WRITE_TASK(51, "film.mkv", "[144,240]");
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=15:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=15",
				"-c:v", "libx264", "-c:a", "aac", RUN.resolve("data/51/film.mkv").toString()).inheritIO().start().waitFor());
		FFMPEG ffmpeg = new FFMPEG();
		File hls = RUN.resolve("data/51/hls").toFile();
		// HLS is called again on each poll, every 200 ms for up to 120 s, until hls_complete
		// appears.
		assertTrue(WAIT(120, () -> {
			ffmpeg.HLS(51); // as Status.RUN does on each pass
			return new File(hls, "hls_complete").exists();
		}));
		for (String size : new String[] {"144", "240"}) {
			assertTrue(new File(hls, size + "_complete").exists());
			assertTrue(new File(hls, size + "/sequence1.ts").exists());
			assertTrue(WAIT(10, () -> new File(hls, size + "_uploaded").exists()));
			File[] files = new File(hls, size).listFiles();
			// Equal counts plus matching bytes mean no file in the folder is missing on the server
			// or sent under another name.
			assertEquals(files.length, fake.files.keySet().stream().filter(key -> key.startsWith("51/" + size + "/")).count());
			for (File file : files) {
				assertArrayEquals(Files.readAllBytes(file.toPath()), fake.files.get("51/" + size + "/" + file.getName()));
			}
		}
	}

	@Test
	void finishesTheTaskOnlyWhenAllIsUploaded() throws Exception {
		Files.createDirectories(RUN.resolve("data/61/hls/144"));
		Files.writeString(RUN.resolve("data/61/hls/144/index.m3u8"), "#EXTM3U");
		// 240 is already uploaded, so each pass sends only the 144 folder, which holds one file:
		// one request per pass.
		for (String marker : new String[] {"144_complete", "240_complete", "240_uploaded", "hls_complete"}) Files.createFile(RUN.resolve("data/61/hls/" + marker));
		Status.torrent[0] = new Torrent();
		Status.torrent[0].kinopoisk_id = 61;

		// A 500 makes the first pass fail, so no 144_uploaded is written, the folder is kept and
		// the slot is still held.
		fake.answers.put("upload", () -> new MockResponse().setResponseCode(500));
		Status.uploadHLS.Upload_FROM_KP_ID(61);
		assertTrue(WAIT(10, () -> !Status.uploadHLS.Process_Status));
		assertEquals(1, fake.asked("upload"));
		assertFalse(Files.exists(RUN.resolve("data/61/hls/144_uploaded")));
		assertEquals(61, Status.torrent[0].kinopoisk_id);

		fake.answers.put("upload", () -> new MockResponse().setBody("ok"));
		Status.uploadHLS.Upload_FROM_KP_ID(61);
		assertTrue(WAIT(10, () -> !Status.uploadHLS.Process_Status));
		// The second pass sends the same single file again, so the upload count reaches 2; it then
		// deletes data/61 and frees slot 0.
		assertEquals(2, fake.asked("upload"));
		assertFalse(Files.exists(RUN.resolve("data/61")));
		assertEquals(-1, Status.torrent[0].kinopoisk_id);
	}
}
