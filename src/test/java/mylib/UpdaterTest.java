/*
 * Checks both outcomes of an update pass with the fake server. A server MD5 that differs from the
 * local jar makes Updater fetch the new jar, write it and launch it. A matching MD5 fetches
 * nothing.
 */
package mylib;

import static mylib.FakeServer.RUN;
import static mylib.FakeServer.WAIT;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

import okhttp3.mockwebserver.MockResponse;

class UpdaterTest {

	@Test
	void writesANewerJarOverItsOwnAndStartsIt() throws Exception {
		FakeServer fake = new FakeServer();
		Path jar = RUN.resolve("MASTER_JAR.jar"), started = RUN.resolve("cmd_called");
		Files.writeString(jar, "old build");
		Files.deleteIfExists(started);
		// The hash of the jar answer's body, so after the first update the local jar matches it.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("new build".getBytes())));
		fake.answers.put("update", () -> new MockResponse().setBody(md5));
		fake.answers.put("jar", () -> new MockResponse().setBody("new build"));
		Status.UID = "uid";
		new Updater().Start();
		// The test expects cmd_called to appear once cmd runs, holding each argument followed by
		// |.
		assertTrue(WAIT(10, () -> Files.exists(started)));
		assertEquals("new build", Files.readString(jar));
		assertEquals("/c|start||java|-jar|MASTER_JAR.jar|", Files.readString(started));

		// the same md5 as its own jar: nothing is fetched
		Files.delete(started);
		// The first updater's thread is now asleep for ten minutes; this second one asks at once,
		// making two update requests in total.
		new Updater().Start();
		assertTrue(WAIT(10, () -> fake.asked("update") == 2));
		// Gives a late jar request time to arrive before the count is checked.
		Thread.sleep(1000);
		assertEquals(1, fake.asked("jar"));
		assertFalse(Files.exists(started));
	}
}
