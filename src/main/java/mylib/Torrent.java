/*
 * Runs one task slot's download in the background. DOWNLOAD marks the slot busy, then on a new
 * thread asks the server for the task's .torrent and saves it under data/<kinopoisk_id>/. It then
 * runs aria2c on that file and leaves a loaded marker when both steps succeed. The result shows
 * only in status, which that thread writes and other code polls. kinopoisk_id and file_id must be
 * set before DOWNLOAD, and file_id is read later on that thread.
 */
package mylib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Torrent {
	private String PATH = System.getProperty("user.dir")+"/";
	public int kinopoisk_id = -1; // -1: free slot
	public int sound_id;
	public int file_id;
	public String file_path;
	// 0 nothing yet, 1 downloading, 2 downloaded, 3 error
	public int status = 0;

	private void LOG(Object message){
		try {
			System.out.println(message.toString());
		} catch(NullPointerException e){
			System.out.println("LOG->NULL");
		}
	}

	public void DOWNLOAD() {
		status = 1;
		// kinopoisk_id is copied now, so the thread keeps using this task's folder even if the
		// field is changed afterwards.
		final int kp_id = kinopoisk_id;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String dir = PATH+"data/"+kp_id+"/";
				// && short-circuits: aria2c runs only when the .torrent was saved, and either
				// failure gives status 3.
				if(GET_TORRENT_FILE(kp_id, dir+"torrent") && ARIA2C(dir)) {
					try {
						// The empty loaded file marks a finished download on disk, for example
						// data/41/loaded for task 41.
						new File(dir+"loaded").createNewFile();
						status = 2;
					} catch(IOException e) {
						status = 3;
					}
				} else {
					status = 3;
				}
				LOG("mylib.Torrent.DOWNLOAD("+kp_id+") status:"+status);
			}
		}).start();
	}
	/**
	 * Returns false on a transport error, a non-2xx reply or an empty body, so an empty answer is
	 * never written as a .torrent.
	 */
	private boolean GET_TORRENT_FILE(int kp_id, String file) {
		OkHttpClient client = new OkHttpClient();
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("ask", "torrent")
				.addFormDataPart("uid", Status.UID)
				.addFormDataPart("kinopoisk_id", ""+kp_id)
				.build();
		Request request = new Request.Builder().url(Status.SERVER+"/post.php").post(requestBody).build();
		try (Response response = client.newCall(request).execute()) {
			byte[] answer = response.body().bytes();
			if(!response.isSuccessful() || answer.length==0) return false;
			// Creates data/<kp_id>/ on the first download; a failure here shows up as an
			// IOException from the stream below.
			new File(file).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(answer);
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	// only file number file_id, resumed from what the folder holds, no seeding once done
	private boolean ARIA2C(String dir) {
		List<String> argList = new ArrayList<String>();
		argList.add("aria2c");
		argList.add("--torrent-file="+dir+"torrent");
		// aria2c numbers the files in a torrent from 1, so file_id 1 picks the first file.
		argList.add("--select-file="+file_id);
		argList.add("--dir="+dir);
		argList.add("--check-integrity=true");
		argList.add("--seed-time=0");
		ProcessBuilder processBuilder = new ProcessBuilder(argList);
		processBuilder.redirectErrorStream(true);
		try {
			Process process = processBuilder.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Output is merged with errors and drained line by line; left unread, the pipe could
			// fill, aria2c could block and waitFor would never return.
			while(reader.readLine() != null) {}
			// Only exit code 0 counts as a finished download.
			return process.waitFor()==0;
		} catch(IOException | InterruptedException e) {
			return false;
		}
	}
}
