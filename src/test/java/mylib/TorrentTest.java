/*
 * Runs Torrent.DOWNLOAD end to end. It builds a torrent for 700000 random bytes with mktorrent and
 * serves it through a local swarm script and the fake server. It checks that the file lands under
 * data/41 with its loaded marker. Then, with no torrent answer, it checks that task 42 ends in
 * status 3 without that marker.
 */
package mylib;

import static mylib.FakeServer.RUN;
import static mylib.FakeServer.WAIT;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

class TorrentTest {

	@Test
	void downloadsTheChosenFileFromTheSwarmAndFailsWithoutTorrent() throws Exception {
		FakeServer fake = new FakeServer();
		Path swarm = Files.createTempDirectory("swarm");
		byte[] payload = new byte[700000];
		// A fixed seed gives the same payload on every run.
		new Random(1).nextBytes(payload);
		Files.write(swarm.resolve("film.bin"), payload);
		assertEquals(0, new ProcessBuilder("mktorrent", "-a", "http://127.0.0.1:6969/announce", "-o", "41.torrent", "film.bin").directory(swarm.toFile()).start().waitFor());
		Process seeder = new ProcessBuilder(RUN.resolve("../../stubs/swarm.sh").toString(), swarm.toString()).inheritIO().start();
		try {
			byte[] torrentFile = Files.readAllBytes(swarm.resolve("41.torrent"));
			// The .torrent is sent as raw bytes in a Buffer, not as text.
			fake.answers.put("torrent", () -> new MockResponse().setBody(new Buffer().write(torrentFile)));
			Status.UID = "uid";
			Torrent torrent = new Torrent();
			torrent.kinopoisk_id = 41;
			torrent.file_id = 1;
			torrent.DOWNLOAD();
			// status is already 1 when DOWNLOAD returns, before the thread has done anything.
			assertEquals(1, torrent.status);
			assertTrue(WAIT(60, () -> torrent.status == 2));
			assertArrayEquals(payload, Files.readAllBytes(RUN.resolve("data/41/film.bin")));
			assertTrue(Files.exists(RUN.resolve("data/41/loaded")));
			assertEquals("41", fake.forms.get(0).get("kinopoisk_id"));

			// With no answers the fake replies 404, so fetching the .torrent fails.
			fake.answers.clear();
			Torrent missing = new Torrent();
			missing.kinopoisk_id = 42;
			missing.file_id = 1;
			missing.DOWNLOAD();
			assertTrue(WAIT(10, () -> missing.status == 3));
			assertFalse(Files.exists(RUN.resolve("data/42/loaded")));
		} finally {
			// The seeder is stopped even when an assertion fails.
			seeder.destroy();
			seeder.waitFor();
		}
	}
}
