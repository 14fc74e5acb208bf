/*
 * Keeps the running jar in step with the server. A background loop waits until Status.UID is set,
 * then asks for the server's jar MD5 every ten minutes. When that hash differs from the local
 * MASTER_JAR.jar, it downloads the new jar, swaps it in and launches it through cmd start. POST
 * returns null on any failure, which UPDATE treats as nothing to do.
 */
package mylib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Updater {
	private String PATH = System.getProperty("user.dir")+"/";

	private void LOG(Object message){
		try {
			System.out.println(message.toString());
		} catch(NullPointerException e){
			System.out.println("LOG->NULL");
		}
	}

	// checks for a new MASTER_JAR.jar once the UID is known, then every 10 minutes
	public void Start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// InterruptedException is swallowed, so the loop never ends; an interrupt only
				// cuts one wait short.
				while(true) {
					try {
						// Polled every second because every request carries the UID as a form
						// field.
						if(Status.UID==null) {
							TimeUnit.SECONDS.sleep(1);
						} else {
							UPDATE();
							TimeUnit.MINUTES.sleep(10);
						}
					} catch(InterruptedException e) {}
				}
			}
		}).start();
	}

	private void UPDATE() {
		byte[] answer = POST("update");
		// The reply is trimmed, so a hash followed by a newline still matches; no answer or an
		// empty one means no update.
		String md5 = answer==null ? "" : new String(answer).trim();
		// The MD5 of a missing or unreadable jar is null, which never equals the server's hash, so
		// such a jar is always replaced.
		if(md5.isEmpty() || md5.equals(MD5(PATH+"MASTER_JAR.jar"))) return;
		LOG("mylib.Updater.UPDATE() : NEW MASTER_JAR.jar "+md5);
		byte[] jar = POST("jar");
		if(jar==null || jar.length==0) return;
		try {
			// Written to a .tmp file and moved over the jar only after the write succeeded, so a
			// failed write leaves the old MASTER_JAR.jar in place.
			File file = new File(PATH+"MASTER_JAR.jar.tmp");
			FileOutputStream out = new FileOutputStream(file);
			out.write(jar);
			out.close();
			Files.move(file.toPath(), new File(PATH+"MASTER_JAR.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
			// a process of its own, not a child of this one: its Status() ends this instance (KILL_OLD_TREE)
			List<String> argList = new ArrayList<String>();
			// start takes the empty argument as its window title; waitFor waits only for cmd,
			// which returns once start has launched java.
			argList.add("cmd");argList.add("/c");argList.add("start");argList.add("");
			argList.add("java");argList.add("-jar");argList.add("MASTER_JAR.jar");
			ProcessBuilder processBuilder = new ProcessBuilder(argList);
			processBuilder.directory(new File(PATH));
			processBuilder.inheritIO();
			processBuilder.start().waitFor();
		} catch(IOException | InterruptedException e) {
			LOG("mylib.Updater.UPDATE() : "+e);
		}
	}

	private byte[] POST(String ask) {
		OkHttpClient client = new OkHttpClient();
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("ask", ask)
				.addFormDataPart("uid", Status.UID)
				.build();
		Request request = new Request.Builder().url(Status.SERVER+"/post.php").post(requestBody).build();
		try (Response response = client.newCall(request).execute()) {
			return response.isSuccessful() ? response.body().bytes() : null;
		} catch (IOException e) {
			return null;
		}
	}

	private String MD5(String path) {
		try {
			// %032x left-pads with zeros, so the hash always has 32 digits: a digest whose first
			// byte is 0x0a still starts with 0a.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(path).toPath()))));
		} catch(Exception e) {
			return null;
		}
	}
}
