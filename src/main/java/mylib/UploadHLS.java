/*
 * Sends finished HLS renditions to the server file by file and tracks progress with marker files
 * under data/<kinopoisk_id>/hls/. <size>_complete marks a height ready to send, <size>_uploaded
 * marks that all of its files were accepted, and hls_complete ends the set. Upload_FROM_KP_ID
 * scans those markers on a new thread and uploads what is missing. When everything is sent, it
 * deletes the task folder and frees the task's slot in Status.torrent. UPLOAD_SIZE is
 * synchronized, so calls on one instance never upload at the same time.
 */
package mylib;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadHLS {
	private String PATH = System.getProperty("user.dir")+"/";
	/**
	 * Callers poll this flag to see whether a pass is still running, as HLSTest does.
	 */
	public boolean Process_Status = false;

	private void LOG(Object message){
		try {
			System.out.println(message.toString());
		} catch(NullPointerException e){
			System.out.println("LOG->NULL");
		}
	}

	public void Upload_Single_HLS(int kp_id, int size) {
		Process_Status = true;
		UPLOAD_SIZE(kp_id, size);
		Process_Status = false;
	}

	// uploads every rendition not yet sent, then finishes the task when its HLS is complete and all of it is sent
	public void Upload_FROM_KP_ID(int kp_id) {
		Process_Status = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String dir = PATH+"data/"+kp_id+"/hls/";
				boolean uploaded = true;
				File[] files = new File(dir).listFiles();
				if(files != null) {
					for(File file : files) {
						String name = file.getName();
						// Only per-height markers count, so hls_complete is skipped; the height is
						// the text before the first underscore, so 240_complete gives 240.
						if(name.endsWith("_complete") && !name.equals("hls_complete")) {
							String size = name.substring(0, name.indexOf("_"));
							// Heights already marked as uploaded are not sent again, so a rerun
							// after a failure resends only the heights that failed.
							if(!new File(dir+size+"_uploaded").exists()) UPLOAD_SIZE(kp_id, Integer.parseInt(size));
							// Checked again after the upload attempt, so one failed height keeps
							// the task open.
							uploaded = uploaded && new File(dir+size+"_uploaded").exists();
						}
					}
				}
				// A missing or empty hls folder leaves uploaded true, so then only hls_complete
				// decides.
				if(uploaded && new File(dir+"hls_complete").exists()) {
					LOG("mylib.UploadHLS.Upload_FROM_KP_ID("+kp_id+") : TASK COMPLETE");
					DELETE(new File(PATH+"data/"+kp_id));
					for(int i=0;i<Status.torrent.length;i++) {
						// A fresh Torrent has kinopoisk_id -1, which marks the slot as free.
						if(Status.torrent[i]!=null && Status.torrent[i].kinopoisk_id==kp_id) Status.torrent[i] = new Torrent();
					}
				}
				Process_Status = false;
			}
		}).start();
	}

	private synchronized void UPLOAD_SIZE(int kp_id, int size) {
		File[] files = new File(PATH+"data/"+kp_id+"/hls/"+size).listFiles();
		// A missing folder gives null, and the height is not marked as uploaded.
		if(files == null) return;
		for(File file : files) {
			// Stops at the first refused file and writes no marker, so the whole height is sent
			// again on the next pass.
			if(!UPLOAD(kp_id, size, file)) {
				LOG("mylib.UploadHLS.UPLOAD("+kp_id+","+size+") FAILED: "+file.getName());
				return;
			}
		}
		try {
			new File(PATH+"data/"+kp_id+"/hls/"+size+"_uploaded").createNewFile();
			LOG("mylib.UploadHLS.UPLOAD("+kp_id+","+size+") : UPLOADED");
		} catch(IOException e) {}
	}

	private boolean UPLOAD(int kp_id, int size, File file) {
		OkHttpClient client = new OkHttpClient();
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("ask", "upload")
				.addFormDataPart("uid", Status.UID)
				.addFormDataPart("kinopoisk_id", ""+kp_id)
				.addFormDataPart("size", ""+size)
				.addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")))
				.build();
		Request request = new Request.Builder().url(Status.SERVER+"/post.php").post(requestBody).build();
		try (Response response = client.newCall(request).execute()) {
			return response.isSuccessful();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes depth first, because File.delete removes a directory only when it is empty.
	 */
	private void DELETE(File file) {
		File[] files = file.listFiles();
		if(files != null) for(File child : files) DELETE(child);
		file.delete();
	}
}
