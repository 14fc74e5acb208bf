/*
 * Turns a downloaded video under data/<id> into HLS renditions, one height at a time, by running
 * an encoder process for each height. HLS reads the id's json file for the source path, audio
 * stream and list of heights, and marks each height whose <height>_complete marker exists as done.
 * It then starts a worker thread for the first pending height. The shared status flag stays true
 * while a worker runs, so further HLS calls return at once, and the worker clears it when the
 * process ends. A watchdog thread destroys the process when stderr shows no progress line for over
 * 180 seconds, and HLS_COMPLETE writes hls/hls_complete once every height is done.
 */
package mylib;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FFMPEG {
	private Process process;
	/**
	 * All data and executable paths are built relative to the working directory.
	 */
	private String PATH = System.getProperty("user.dir")+"/";
	/**
	 * Volatile because worker threads clear it while Status.RUN and HLS read it to avoid starting
	 * a second encoder.
	 */
	public volatile boolean status;
	/**
	 * Id kept in progress across calls, -1 before the first call; HLS_COMPLETE writes its marker
	 * under this id.
	 */
	private int old_kp_id = -1;
	
	// [i][0] - height, [i][1] - state: 0 pending, 1 running, 2 complete, 3 error
	private int[][] hls;
	private String file_path; 
	/**
	 * Epoch seconds of the last progress line, read by the watchdog thread; set to -1 after the
	 * process ends.
	 */
	private long unix_check;
	
	/**
	 * A null message throws NullPointerException on toString, which is caught so a placeholder is
	 * printed instead.
	 */
	private void LOG(Object message){
		try {
			System.out.println(message.toString());
		} catch(NullPointerException e){
			System.out.println("LOG->NULL");
		}
	}
	private long NOWUNIX(){ return System.currentTimeMillis() / 1000l; }
	/**
	 * Canonical paths resolve ".." and symlinks, and Path.startsWith compares whole name elements,
	 * so data/123 is not inside data/12.
	 */
	private boolean IS_INSIDE(File base, File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
	}
	
	public void HLS(int kinopoiskId) {
		int kp_id = kinopoiskId;
		LOG("mylib.FFMPEG.HLS("+kp_id+")");
		try {
			LOG("mylib.FFMPEG.HLS("+kp_id+") status:"+status);
			if(status) return;
			// finish the previous id first if its HLS is not complete yet
			if(old_kp_id==-1) {
				old_kp_id = kp_id;
			} else {
				if(new File(PATH+"data/"+old_kp_id).exists()) {
					if(new File(PATH+"data/"+old_kp_id+"/hls/hls_complete").exists()) {
						old_kp_id = kp_id;
					} else {
						// Example: old_kp_id 5 with data/5 present but no hls_complete, so a call
						// for 7 encodes 5 instead, and 7 waits until 5 is finished.
						kp_id = old_kp_id;
					}
				} else {
					old_kp_id = kp_id;
				}
			}
			LOG("mylib.FFMPEG.HLS("+kp_id+") | old_kp_id:"+old_kp_id);
			if(new File(PATH+"data/"+kp_id+"/hls/hls_complete").exists()) {
				LOG("mylib.FFMPEG.HLS("+kp_id+") COMPLETE:true | все задачи выполнены, HLS("+kp_id+") выполняться не будет");
				return;
			}
			
			// Only the first line is read, so the whole json must be a single object on one line.
			FileInputStream fstream = new FileInputStream(PATH+"data/"+kp_id+"/json");
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			JsonObject jsonObject = new JsonParser().parse(br.readLine()).getAsJsonObject();
			fstream.close();
			br.close();
			file_path = jsonObject.get("file_path").getAsString();
			// Rejects a file_path such as "../x" that would leave the id's folder.
			if(!IS_INSIDE(new File(PATH+"data/"+kp_id), new File(PATH+"data/"+kp_id+"/"+file_path))) {
				return;
			}
			// Each row starts as {height, 0}. The table is rebuilt on every call, so a height left
			// in error state 3 becomes pending again and is retried.
			hls = new int[jsonObject.get("hls").getAsJsonArray().size()][2];
			for(int i=0;i<jsonObject.get("hls").getAsJsonArray().size();i++) {
				hls[i][0] = jsonObject.get("hls").getAsJsonArray().get(i).getAsInt();
				if(new File(PATH+"data/"+kp_id+"/hls").exists()) {
					if(new File(PATH+"data/"+kp_id+"/hls/"+hls[i][0]+"_complete").exists()) {
						// уже нарезали
						hls[i][1] = 2;
					}
				}
			}
			// Writes hls_complete when every height already has its marker, so the next call stops
			// at the hls_complete check.
			HLS_COMPLETE();
			for(int i=0;i<hls.length;i++) {
				// Only the first pending height is started; the rest wait for later calls, because
				// status stays true until this worker ends.
				if(hls[i][1]==0) {
					HLS_START_THREAD(kp_id,file_path,i,jsonObject.get("sound_id").getAsInt());
					LOG("mylib.FFMPEG.HLS_START_THREAD("+kp_id+")");
					break;
				}
			}
			TimeUnit.MILLISECONDS.sleep(100);
		} catch (Exception e) {
			LOG("mylib.FFMPEG.HLS("+kp_id+") : "+e);
			status=false;
		}
	}
	
	private void HLS_START_THREAD(int kp_id,String file_path,int hls_array_index,int sound_id) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Maps the six supported heights to 16:9 widths, for example 720 to 1280.
				int size = hls[hls_array_index][0];
				int width = 0;
				switch(size) {
					case 144:width=256;break;
					case 240:width=426;break;
					case 360:width=640;break;
					case 480:width=854;break;
					case 720:width=1280;break;
					case 1080:width=1920;break;
				}
				{
					File file = new File(PATH+"data/"+kp_id+"/hls/"+size);
					if(!file.exists()) file.mkdirs();

					List<String> argList = new ArrayList<String>();
					argList.add(PATH+"ffmpeg.torrent.service");
					argList.add("-y");
					argList.add("-i");
					argList.add(PATH+"data/"+kp_id+"/"+file_path);
					argList.add("-map_metadata");
					argList.add("-1");
					// Stream 0 is taken as video and stream sound_id as the only audio track.
					argList.add("-map");
					argList.add("0:0");
					argList.add("-map");
					argList.add("0:"+sound_id);
					argList.add("-ab");
					switch(size) {
						case 144:argList.add("64k");break;
						case 240:argList.add("64k");break;
						case 360:argList.add("64k");break;
						case 480:argList.add("96k");break;
						case 720:argList.add("128k");break;
						case 1080:argList.add("192k");break;
					}
					argList.add("-ar");
					argList.add("48000");
					argList.add("-ac");
					argList.add("2");
					// ACODEC
					argList.add("-acodec");
					argList.add("aac");
					argList.add("-r");
					argList.add("23.976");
					// CODEC
					argList.add("-c:v");
					argList.add("h264_nvenc");
					argList.add("-vf");
					// The width is fixed and the height follows the aspect ratio, rounded down to
					// even: width 1280 with aspect 2.35 gives 1280/2.35/2 = 272.3, truncated to
					// 272, times 2 = 544.
					argList.add("scale="+width+":trunc(ow/a/2)*2,setsar=1:1");
					argList.add("-sws_flags");
					argList.add("lanczos");
					argList.add("-rc");
					argList.add("vbr_minqp");
					switch(size) {
						case 144:argList.add("-maxrate");argList.add("280k");argList.add("-bufsize");argList.add("1000K");break;
						case 240:argList.add("-maxrate");argList.add("280k");argList.add("-bufsize");argList.add("1000K");break;
						case 360:argList.add("-maxrate");argList.add("430k");argList.add("-bufsize");argList.add("1000K");break;
						case 480:argList.add("-maxrate");argList.add("560k");argList.add("-bufsize");argList.add("1000K");break;
						case 720:argList.add("-maxrate");argList.add("850k");argList.add("-bufsize");argList.add("1000K");break;
						case 1080:argList.add("-maxrate");argList.add("1300K");argList.add("-bufsize");argList.add("1300K");break;
					}
					argList.add("-qmin");
					argList.add("25");
					// 10-second segments; a list size of 0 keeps every segment in index.m3u8.
					argList.add("-hls_time");
					argList.add("10");
					argList.add("-hls_list_size");
					argList.add("0");
					argList.add("-hls_playlist_type");
					argList.add("2");
					argList.add("-hls_segment_filename");
					argList.add(PATH+"data/"+kp_id+"/hls/"+size+"/sequence%d.ts");
					argList.add(PATH+"data/"+kp_id+"/hls/"+size+"/index.m3u8");

					ProcessBuilder processBuilder = new ProcessBuilder(argList);
					try{
						// Stored in the shared field so the watchdog thread can check and destroy
						// it.
						process = processBuilder.start();
						hls[hls_array_index][1] = 1;
						// Set before the watchdog starts so its first idle reading is near zero.
						unix_check = NOWUNIX();
						FFMPEG_ALIVE();
					    // Reading stderr until it closes also drains the pipe so the encoder never
					    // blocks on a full buffer; the loop ends when the process closes the
					    // stream.
					    BufferedReader reader =  new BufferedReader(new InputStreamReader(process.getErrorStream()));
					    String line = null;
					    while((line = reader.readLine()) != null) {
					    	// progress line: refresh the watchdog timestamp
					    	if(line.matches("^frame=.*fps.*$")){
					    		unix_check = NOWUNIX();
					    	}
					    }
						try {
							process.waitFor();
						} catch (InterruptedException e) {
							status = false;
						}
						// Only exit code 0 writes the height's marker; any other exit leaves the
						// height without a marker, so a later HLS call encodes it again.
						if(process.exitValue()==0){ //OK
					    	LOG("mylib.FFMPEG.HLS_START_THREAD("+kp_id+") : PROCESS EXIT 0");
							hls[hls_array_index][1] = 2;
							file = new File(PATH+"data/"+kp_id+"/hls/"+size+"_complete");
							file.getParentFile().mkdirs();
							BufferedWriter writer = new BufferedWriter(new FileWriter(file));
							writer.write("");
							writer.close();
							HLS_COMPLETE();
							status=false;
							// Upload of this height starts after status is cleared, so a new
							// encode can already be launched meanwhile.
							Status.uploadHLS.Upload_Single_HLS(kp_id,size);
						} else {
							hls[hls_array_index][1] = 3;//err
							status=false;
						}
						unix_check = -1;
					} catch(IOException e){
						status = false;
						e.printStackTrace();
					}
				}
			}
		});
		// Set before the thread starts so a Status.RUN cycle in between sees an encoder as busy.
		status=true;
		thread.start();
	}
	// kills ffmpeg when it reports no progress for more than 180 seconds
	private void FFMPEG_ALIVE() {
		// Checks once a second; with the last progress at 1000 and now 1181, idle is 181 > 180, so
		// the process is destroyed. The thread ends when the process is gone, and any exception
		// such as an interrupted sleep restarts the outer loop.
		new Thread(new Runnable() {
			@Override
			public void run() {
				long idle = 0;
				while(true) {
					try {
						while(process!=null && process.isAlive()) {
							idle = NOWUNIX() - unix_check;
							if(idle>180) {
								if(process.isAlive()) {
									process.destroy();
									return;
								}
							}
							TimeUnit.SECONDS.sleep(1);
						}
						return;
					} catch(Exception e) {
					}
				}
			}
		}).start();
	}

	/**
	 * Writes the empty hls/hls_complete marker for old_kp_id only when every row is in state 2,
	 * and only once. A null table throws, and that exception is swallowed.
	 */
	private void HLS_COMPLETE() {
		try {
			LOG("mylib.FFMPEG.HLS_COMPLETE()");
			boolean complete = true;
			for(int[] row : hls) {
				if(row[1]!=2) {
					complete = false;
					break;
				}
			}
			if(complete) {
				File file = new File(PATH+"data/"+old_kp_id+"/hls/hls_complete");
				if(!file.exists()) { 
					file.getParentFile().mkdirs();
					BufferedWriter writer = new BufferedWriter(new FileWriter(file));
					writer.write("");
					writer.close();
				}
			}
		} catch(Exception e) {
		}
	}
}
