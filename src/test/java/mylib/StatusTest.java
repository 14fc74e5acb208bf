/*
 * Tests Status against the fake server. The cases cover ending an older running jar, taking tasks
 * on a first run, ignoring an error page, and reloading saved tasks on a cold start. A last case
 * fills a free slot. The tests share static Status state and the run folder, so each depends on
 * setUp creating a new FakeServer first.
 */
package mylib;

import static mylib.FakeServer.RUN;
import static mylib.FakeServer.WAIT;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import okhttp3.mockwebserver.MockResponse;

class StatusTest {
	FakeServer fake;

	@BeforeEach
	void setUp() throws Exception {
		fake = new FakeServer();
	}

	@Test
	void startEndsAnOlderWorkerThroughTaskkill() throws Exception {
		// Launches the built jar from the parent of the run folder as a separate process.
		ProcessBuilder old = new ProcessBuilder("java", "-jar", "MASTER_JAR.jar").directory(RUN.getParent().toFile());
		old.environment().put("SERVER", "http://127.0.0.1:1");
		Process process = old.start();
		// Waits until jps lists that process by pid and jar name, so it is running before Status
		// is constructed.
		assertTrue(WAIT(20, () -> {
			try {
				return new String(new ProcessBuilder("jps", "-l").start().getInputStream().readAllBytes()).contains(process.pid() + " MASTER_JAR.jar");
			} catch (Exception e) {
				return false;
			}
		}));
		new Status();
		// Passes only if the older process exits within 20 s of constructing Status.
		assertTrue(process.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	void firstRunTakesThreeTasksAndStartsTheirDownloads() throws Exception {
		fake.answers.put("task", () -> new MockResponse().setBody("[" + FakeServer.TASK(11, "a.mkv", "[144]") + "," + FakeServer.TASK(12, "b.mkv", "[144]") + "," + FakeServer.TASK(13, "c.mkv", "[144]") + "]"));
		new Status().RUN();
		assertNotNull(Status.UID);
		assertEquals(Status.UID, Files.readString(RUN.resolve("UID")));
		// With all slots empty on a first run, the first request asks for 3 tasks.
		assertEquals("3", fake.forms.get(0).get("get"));
		for (int i = 0; i < 3; i++) {
			assertEquals(11 + i, Status.torrent[i].kinopoisk_id);
			assertTrue(new File(RUN.toFile(), "data/" + (11 + i) + "/json").exists());
		}
		// no .torrent on this server: each download is asked for and fails
		assertTrue(WAIT(10, () -> fake.asked("torrent") == 3 && Status.torrent[2].status == 3));
	}

	@Test
	void anErrorPageInPlaceOfTasksTakesNoTask() throws Exception {
		// A 500 with an HTML body must leave no data folder, so no task is saved from it.
		fake.answers.put("task", () -> new MockResponse().setResponseCode(500).setBody("<html>Internal Server Error</html>"));
		new Status().RUN();
		assertFalse(new File(RUN.toFile(), "data").exists());
	}

	@Test
	void coldStartReloadsTasksAndResumesTheUnfinished() throws Exception {
		FakeServer.WRITE_TASK(21, "a.mkv", "[144]");
		FakeServer.WRITE_TASK(22, "b.mkv", "[144]");
		Files.createFile(RUN.resolve("data/21/loaded"));
		new Status().RUN();
		assertNotNull(Status.UID);
		// Task 21 has a loaded marker and 22 has none; the slot order is not fixed, so both slots
		// are searched.
		Torrent loaded = Status.torrent[0].kinopoisk_id == 21 ? Status.torrent[0] : Status.torrent[1];
		Torrent unfinished = Status.torrent[0].kinopoisk_id == 22 ? Status.torrent[0] : Status.torrent[1];
		assertEquals(21, loaded.kinopoisk_id);
		// The loaded marker alone gives status 2, without a new download.
		assertEquals(2, loaded.status);
		assertEquals(22, unfinished.kinopoisk_id);
		// Task 22 is resumed, which shows as a request carrying kinopoisk_id 22.
		assertTrue(WAIT(10, () -> fake.forms.stream().anyMatch(form -> "22".equals(form.get("kinopoisk_id")))));
		assertEquals(-1, Status.torrent[2].kinopoisk_id);
	}

	@Test
	void freeSlotTakesOneNewTask() throws Exception {
		FakeServer.WRITE_TASK(31, "a.mkv", "[144]");
		Status status = new Status();
		status.RUN(); // cold start
		// Forms are recorded before the answer is built, so asked("task") is 1 on the first task
		// request, which gets task 32; any later one gets [].
		fake.answers.put("task", () -> new MockResponse().setBody(fake.asked("task") == 1 ? "[" + FakeServer.TASK(32, "b.mkv", "[144]") + "]" : "[]"));
		status.RUN();
		// Expects get=1 on the first task request, though slots 1 and 2 are both free.
		assertEquals("1", fake.forms.stream().filter(form -> "task".equals(form.get("ask"))).findFirst().get().get("get"));
		assertEquals(32, Status.torrent[1].kinopoisk_id);
		assertTrue(new File(RUN.toFile(), "data/32/json").exists());
		// Slot 2 stays free after that single new task.
		assertEquals(-1, Status.torrent[2].kinopoisk_id);
	}
}
