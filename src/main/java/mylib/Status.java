/*
 * Drives the task loop that Status.RUN performs on each call. With no data folder, it fetches a
 * first batch of up to TASK_COUNT tasks; otherwise it walks the fixed torrent slots to start
 * encoding and upload for finished downloads, restart failed ones and fill empty slots. Tasks
 * arrive as a JSON array from a multipart POST to SERVER/post.php carrying the UID. Each accepted
 * task is saved to data/<kinopoisk_id>/json before its slot is filled and DOWNLOAD is called. The
 * UID comes from the UID file or is created from an MD5 of the current time. When the program
 * starts with data already present, COLD_START refills the slots from the saved json files.
 */
package mylib;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Status {
	/**
	 * Number of torrent slots and the size of the first task batch.
	 */
	static final int TASK_COUNT = 3;
	/**
	 * Java runs the field initializers before this body, so PID is already set when other
	 * instances are killed.
	 */
	public Status() {
		KILL_OLD_TREE();
	}
	
	/**
	 * The runtime name has the form "pid@host", for example "12345@host", which gives 12345.
	 */
	private long PID = Long.parseLong(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
	private String PATH = System.getProperty("user.dir")+"/";
	/**
	 * Null until read or generated; in RUN's second branch a null UID makes the cycle run
	 * COLD_START.
	 */
	public static String UID = null;
	// the task server's address, SERVER + "/post.php" for every request
	public static String SERVER = System.getenv().getOrDefault("SERVER", "http://203.0.113.10");
	/**
	 * Evaluated once at construction and again after the first batch in RUN.
	 */
	private boolean NO_DATA_FOLDER = NO_DATA_FOLDER();
	/**
	 * Shared slots, created lazily by TORRENT_CONSTRUCT.
	 */
	public static Torrent torrent[] = new Torrent[TASK_COUNT];
	private FFMPEG ffmpeg = new FFMPEG();
	public static UploadHLS uploadHLS = new UploadHLS();
	
	public void LOG(Object message){
		try {
			System.out.println(message.toString());
		} catch(NullPointerException e){
			System.out.println("LOG->NULL");
		}
	}
	
	/**
	 * An interrupt cuts the sleep short and is ignored.
	 */
	public void TIMEOUT(int i) {
		try {
			TimeUnit.MILLISECONDS.sleep(i);
		} catch (InterruptedException e1) {}
	}
	
	private boolean NO_DATA_FOLDER() {
		return !(new File(PATH+"data").exists());
	}
	/**
	 * Hashes the decimal seconds string with MD5 and writes it as hex. BigInteger drops leading
	 * zeros, so the UID can be shorter than 32 characters. It returns null on any failure.
	 */
	private String GENERATE_UID() {
		try {
			String timestamp = String.valueOf(NOWUNIX());
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(timestamp.getBytes(), 0, timestamp.length());
			File file = new File(PATH+"UID");
			file.getParentFile().mkdirs();
			String uid = new BigInteger(1,md.digest()).toString(16);
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		    writer.write(uid);
		    writer.close();
			return uid;
		} catch (Exception e2) {
			return null;
		}
	}
	/**
	 * Reads the first line of the UID file, creating the file first if needed; on failure UID
	 * keeps its previous value.
	 */
	private void READ_UID() {
		try {
			if(!new File(PATH+"UID").exists()){
				GENERATE_UID();
			}
			FileInputStream fstream = new FileInputStream(PATH+"UID");
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			UID = br.readLine();
			br.close();
		} catch(Exception e) { }
	}
	private long NOWUNIX(){ return System.currentTimeMillis() / 1000l; }

	private void TORRENT_CONSTRUCT() {
		for(int i=0;i<torrent.length;i++) {
			if(torrent[i]==null) torrent[i] = new Torrent();
		}
	}
	/**
	 * Returns null on a network error, an empty body, or an answer that is not a JSON array.
	 */
	private JsonArray GET_TORRENT_TASKS(int count) {
		OkHttpClient client = new OkHttpClient();
		Response response = null;
		Request request = null;
		String answer = null;
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("ask", "task")
				.addFormDataPart("uid", UID)
				.addFormDataPart("get", ""+count)
				.build();
		request = new Request.Builder().url(SERVER+"/post.php").post(requestBody).build();
		try {
			response = client.newCall(request).execute();
			answer = response.body().string();
		} catch (IOException e) {}
		// Closing the response releases the connection even though only the body string is kept.
		if(response != null) response.close();
		if(answer != null && !answer.isEmpty()) {
			try {
				return new JsonParser().parse(answer).getAsJsonArray();
			} catch (JsonParseException | IllegalStateException e) {
				return null; // an error page or no list: no task
			}
		} else {
			return null;
		}
	}
	/**
	 * The id becomes a folder name, so IS_INSIDE rejects an id like "../x" that would escape data.
	 * Returns false on a write error.
	 */
	private boolean SAVE_TORRENT_TASK(JsonObject jsonObject) {
		try {
			File file = new File(PATH+"data/"+jsonObject.get("kinopoisk_id").getAsString()+"/json");
			if(!IS_INSIDE(new File(PATH+"data"), file)) return false;
			file.getParentFile().mkdirs();
			String str = jsonObject.toString();
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		    writer.write(str);
		    writer.close();
		    return true;
		} catch (IOException e) { return false; }
	}
	private boolean IS_INSIDE(File base, File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
	}
	/**
	 * Rebuilds the slots from data subfolders that hold a json file. A "loaded" marker sets status
	 * 2 without downloading; otherwise DOWNLOAD runs. Any exception ends the scan silently, and
	 * listFiles order decides which folder fills which slot.
	 */
	private void COLD_START() {
		try {
			// read UID, if not UID, generate
			{
				READ_UID();
				if(UID==null) UID = GENERATE_UID();
				if(UID==null) return; // не удалось прочитать, не удалось создать.
			}
			TORRENT_CONSTRUCT();
			int torrentIndex = 0;
			for(File torrentDirectory : new File(PATH+"data").listFiles()) {
				String dir = null;
				if(torrentDirectory.isDirectory() && new File(torrentDirectory, "json").exists()) {
					dir = torrentDirectory.getAbsolutePath()+"/";
					FileInputStream fstream = new FileInputStream(dir+"json");
					BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
					JsonObject jsonObject = new JsonParser().parse(br.readLine()).getAsJsonObject();
					fstream.close();
					br.close();
					
					torrent[torrentIndex].kinopoisk_id = jsonObject.get("kinopoisk_id").getAsInt();
					torrent[torrentIndex].sound_id = jsonObject.get("sound_id").getAsInt();
					torrent[torrentIndex].file_id = jsonObject.get("file_id").getAsInt();
					torrent[torrentIndex].file_path = jsonObject.get("file_path").getAsString();
					if(new File(PATH+"data/"+torrent[torrentIndex].kinopoisk_id+"/loaded").exists()) {
						torrent[torrentIndex].status = 2;
					} else {
						torrent[torrentIndex].DOWNLOAD();
					}
					torrentIndex++;
				}
			}
		} catch (Exception e) {}
	}
	/**
	 * Parses jps -l -m lines of the form "pid name args" and kills every other JVM named
	 * MASTER_JAR.jar.
	 */
	private void KILL_OLD_TREE() {
 		try {
 		    List<String> argList = new ArrayList<String>();
 		    argList.add("jps");argList.add("-l");argList.add("-m");
 		    ProcessBuilder processBuilder = new ProcessBuilder(argList);
 		    Process process = processBuilder.start();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1);
			String line,rPID="",rName="";
			while((line = bufferedReader.readLine()) != null) {
			      if(line.split(" ").length>1) {
			    	  	rPID = line.split(" ")[0];
			    	  	rName = line.split(" ")[1];
			    	  	// The own PID is skipped so the process does not kill itself.
			    	  	if(rPID.equals(String.valueOf(PID))==false && rName.equals("MASTER_JAR.jar")) {
			    	  		TASKKILL(Long.parseLong(rPID));
			    	  	}
			      }
			}
 		} catch(Exception e) {}
	}
	/**
	 * Runs Windows taskkill on the whole process tree (/T) with force (/F) and waits for it to
	 * finish.
	 */
	private void TASKKILL(long kill_pid) {
		try {
			LOG("OLD PID: "+kill_pid);
			List<String> argList = new ArrayList<String>();
			argList.add("taskkill");
			argList.add("/PID");
			argList.add(String.valueOf(kill_pid));
			argList.add("/T");
			argList.add("/F");
			
		    ProcessBuilder processBuilder = new ProcessBuilder(argList);
		    Process process = processBuilder.start();
		    LOG("wait..........");
		    process.waitFor();
		    LOG("OLD PID KILLED: "+kill_pid);
		} catch(Exception e) { }
	}

	public void RUN(){
		if(NO_DATA_FOLDER){
			/* ON START */
			LOG("RUN: NO_DATA_FOLDER");
			{
				// read UID, if not UID, generate
				READ_UID();
				if(UID==null) UID = GENERATE_UID();
				if(UID==null) return; // не удалось прочитать, не удалось создать.
			}
			TORRENT_CONSTRUCT();
			// получить  задание | сформировать файловую структуру
			JsonArray TORRENT_TASKS = GET_TORRENT_TASKS(TASK_COUNT);
			if(TORRENT_TASKS!=null) {
				// The index advances even when saving fails, so each slot matches its task's
				// position in the array.
				int i=0;// количество заданий ограничивается TASK_COUNT
				for (Object object : TORRENT_TASKS) {
					JsonObject jsonObject = new JsonParser().parse(object.toString()).getAsJsonObject();
					if(SAVE_TORRENT_TASK(jsonObject)) {
						torrent[i].kinopoisk_id = jsonObject.get("kinopoisk_id").getAsInt();
						torrent[i].sound_id = jsonObject.get("sound_id").getAsInt();
						torrent[i].file_id = jsonObject.get("file_id").getAsInt();
						torrent[i].file_path = jsonObject.get("file_path").getAsString();
						torrent[i].DOWNLOAD();		
						TIMEOUT(1);
					}
					i++;
				}	
			}
		// The data folder is created by SAVE_TORRENT_TASK, so if no task was saved, the next cycle
		// asks the server again.
		NO_DATA_FOLDER = NO_DATA_FOLDER();
		} else {
			// UID is set in the first branch, so null here means the program started with data
			// already present.
			if(UID!=null) {
				for(Torrent t : torrent) { 
					LOG("\nmylib.Status.RUN(): torrent:"+t.kinopoisk_id+" | status:"+t.status);
					if(t.status==2) {
						// 2 - torrent complete
						if(ffmpeg.status==false) {
							ffmpeg.HLS(t.kinopoisk_id);
						}
						// An upload is started only while uploadHLS reports Process_Status false.
						if(uploadHLS.Process_Status==false) {
							uploadHLS.Upload_FROM_KP_ID(t.kinopoisk_id);
						}
					}
					if(t.status==3) {
						// errrr while download, redownloading...
						t.DOWNLOAD();
					}
					// A slot still holding -1 asks the server for a single task.
					if(t.kinopoisk_id==-1) { // новое задание
						JsonArray TORRENT_TASKS = GET_TORRENT_TASKS(1);
						if(TORRENT_TASKS!=null) {
							for (Object object : TORRENT_TASKS) {
								JsonObject jsonObject = new JsonParser().parse(object.toString()).getAsJsonObject();
								if(SAVE_TORRENT_TASK(jsonObject)) {
									t.kinopoisk_id = jsonObject.get("kinopoisk_id").getAsInt();
									t.sound_id = jsonObject.get("sound_id").getAsInt();
									t.file_id = jsonObject.get("file_id").getAsInt();
									t.file_path = jsonObject.get("file_path").getAsString();
									t.DOWNLOAD();	
								}
							}	
						}
					}
				}
			} else {
				COLD_START();
			}
		}
	}
}
