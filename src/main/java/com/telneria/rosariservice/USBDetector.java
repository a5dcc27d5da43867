/*
 * Watches /storage/external_storage for a new directory, treats the first entry not named like
 * internal storage as a USB mount, and launches a player for each video file found in it.
 * onReceive only stores the Context, which copyFileAndRun needs, so a broadcast must arrive before
 * the observer finds a video. If the mount is still empty when the event fires,
 * startSubFilesDetector polls it every two seconds until files appear.
 */
package com.telneria.rosariservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class USBDetector extends BroadcastReceiver {
	private FileObserver observer;
	private Context ctx;
	private static String TAG = "status....";

	@Override
	public void onReceive(Context context, Intent intent) {
		ctx=context;
	}
	
	public void getUSB() {
		// A missing directory is only logged; the observer is still started on that path.
		final File storageDirectory = new File("/storage/external_storage");
		
		if (! storageDirectory.exists()) {
			Log.e(TAG, "getUSB: '/storage' does not exist on this device");
			
		}
		
		observer =new FileObserver("/storage/external_storage") {
			@Override
			public void onEvent(int event, String name) {
				Log.d(TAG, event + "");
				// 0x40000100: a directory was created (IN_ISDIR | CREATE)
				if (event == 1073742080) {
					// check for USB
					File[] files = storageDirectory.listFiles();
					Log.d(TAG, "files: Found '" + files.length + "'");
					
					List<String> possibleUSBStorageMounts = new ArrayList<String>();
						
					for (File file : files) {
						String path = file.getPath();
						Log.d(TAG, "path: Found '" + path + "'");
						
						// Entries whose path contains "emulated", "sdcard" or "self" anywhere are
						// skipped, so e.g. /storage/external_storage/sda1 is kept.
						if (path.contains ("emulated") || path.contains ("sdcard") || path.contains ("self")) {
							Log.d(TAG, "getUSB: Found '" + path + "' - not USB");
							
							continue;
						}
						possibleUSBStorageMounts.add (path);
					}

					if (possibleUSBStorageMounts.size () == 0)
						Log.e(TAG, "getUSB: Did not find any possible USB mounts");
					   
					if (possibleUSBStorageMounts.size () > 0)
					{
						Log.d(TAG, "getUSB: Found multiple possible USB mount points, choosing the first one");
						Log.d("usb directory : " ,possibleUSBStorageMounts.get(0)); 
						
					    // Only the first candidate is scanned; any others are ignored.
					    File detected_folder = new File(possibleUSBStorageMounts.get(0));
						File[] sda_files = detected_folder.listFiles();
						Log.d(TAG, "sda_files: Found '" + (sda_files == null ? 0 : sda_files.length) + "'"+detected_folder.canRead());
						
						// A folder that cannot be listed yet is polled like an empty one.
						if(sda_files != null && sda_files.length > 0)
						{
							for (File file : sda_files) {
							Log.d(TAG, "sda_file name: Found '" +file.toString() + "'");
							
							if(isVideoFile(file.getAbsolutePath()))
								copyFileAndRun(file);
							else
								Log.e(TAG, "video file: not a video valid file");
							}
						}
						else
							startSubFilesDetector(detected_folder);
		
					}
					return;
				} 
			}
		};
		observer.startWatching();
	}
	
	protected void startSubFilesDetector(final File detected_folder) {
		
		// Each retry runs 2000 ms after the previous one, so a folder that fills at 5 s is seen on
		// the third poll at about 6 s.
		final Timer timer = new Timer();
		// One-shot Timer, created anew on each retry and cancelled when its task runs. Polling
		// stops when the folder has files or listFiles returns null.
		timer.schedule(new TimerTask() {
		       public void run() {
		    	   timer.cancel();
		    	   
		    	   if(detected_folder == null){
		    		   Log.d(TAG, "Folder is null maybe the usb was removed");
		    		   }
		    	   else{
		    		    File[] sda_files = detected_folder.listFiles();
		    		    if(sda_files == null)
			    		   Log.d(TAG, "sda_files is null maybe the usb was removed");
			    	    else if(sda_files.length > 0)
						{
							for (File file : sda_files) {
							Log.d(TAG, "sda_file name: Found '" +file.toString() + "'");
							
							if(isVideoFile(file.getAbsolutePath()))
								copyFileAndRun(file);
							else
								Log.e(TAG, "video file: not a video valid file");
							}
						}
			    		else
			    			startSubFilesDetector(detected_folder);
		    	   }
		       }
		 }, 2000);
		
		
	}

	protected void copyFileAndRun(File file) {
		
		// The usbvideos folder is created if missing, otherwise emptied of its direct children;
		// the launched path is the original file on the mount.
		File savedir = new File( ctx.getFilesDir() , "/service_shared_by_provider/usbvideos/");
		if (!savedir.exists()) {
			Log.d("usbvideos", "exists");
			savedir.mkdirs();
		}
		else{
			deleteRecursive(savedir);
		}
		
		String video_to_run = file.toString();
		
		// quote the path for the shell so file names cannot inject commands
		String quoted_video = "'" + video_to_run.replace("'", "'\\''") + "'";
		// Runs am start for the player activity with the quoted path as the "link" string extra,
		// one command per video file found.
		executeShell("am start -n com.telneria.ristv/.VodLocalPlayerActivity --es \"link\" "+quoted_video);
		
		
	}
	
	public static boolean isVideoFile(String path) {
        URLConnection.guessContentTypeFromName(path);
        // Matches only these lower-case suffixes, case-sensitively: "movie.mp4" passes, while
        // "MOVIE.MP4" and "movie.avi" do not.
        if(path.endsWith(".mkv") || path.endsWith(".mp4") || path.endsWith(".m2t") || path.endsWith(".3gp")){
            return true;
        }
        else
            return false;
    }

	protected void executeShell(final String commands) {
			
		ApkAsyncInstaller aai = new ApkAsyncInstaller(ctx);
		aai.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commands);
	}
	/**
	 * Deletes only the direct children; a child directory that still has contents stays, since
	 * File.delete fails on non-empty directories.
	 */
	void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                child.delete();
    }


}
