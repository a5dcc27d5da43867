/*
 * Shows a seek bar bound to the music stream volume and sends its task to the background three
 * seconds after the last volume key or bar change. Moving the bar sets the stream volume, volume
 * keys set the bar to the stream's current level, and each of these calls addtimerVolume, which
 * restarts a single delayed moveTaskToBack on handleropenVol.
 */
package com.telneria.rosariservice;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class VolumeActivity extends Activity {



    private LinearLayout volumecontainer;
    /**
     * -1 means no volume to restore; onResume applies only other values to the bar.
     */
    public int currentVolume = -1;
    final  Handler handleropenVol = new Handler();
	private SeekBar volumeSeekbar = null;
	private AudioManager audioManager = null;
	private Runnable runnableopenVol;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_volume);

       

        initControls();
        
        Log.i("oncreate", "oncreate clled"+currentVolume);

    }

  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			
			addtimerVolume(3000,false,true);
			
			if(volumeSeekbar!=null)
			{
			Log.i("addTimerOpen", "resume clled"+currentVolume);
			// setProgress also fires onProgressChanged when the value changes, which writes the
			// volume back and restarts the timer once more.
			volumeSeekbar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			}
			break;
		default:
		}
		// The key is passed on to super rather than consumed here.
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * stop=true only cancels; keep=false always installs a new runnable, while keep=true reuses
     * the existing one or creates it when none exists. removeCallbacks then cancels only pending
     * posts of the runnable now in the field before reposting it, so repeated calls push the
     * deadline out: calls at 0 ms and 2000 ms with delay 3000 move the task back at 5000 ms.
     */
    public void addtimerVolume(int delay,boolean stop,boolean keep)
    {
    	if(stop==true)
    	{
    		Log.i("addTimerOpen", "canceled");
    		handleropenVol.removeCallbacks(runnableopenVol);
    	}
    	else
    	{
    	Log.i("addTimerOpen", "not cancelled");
    	if(keep==false)
    	{
    		Log.i("addTimerOpen", "keep false");
    		runnableopenVol = new Runnable(){@Override
		    	public void run() {
		    		VolumeActivity.this.moveTaskToBack(true);
		    		
		    		}
		    	};
		    }
    	
	    	else
	    	{
	    		Log.i("addTimerOpen", "keep true");
	    		if(runnableopenVol==null)
	    		{
	    		Log.i("addTimerOpen", "runnable null");
	    		runnableopenVol = new Runnable(){@Override
		    	public void run() {
		    		VolumeActivity.this.moveTaskToBack(true);
		    		
		    		}
	    		};
	    		}
	    	}
	    	
	    	handleropenVol.removeCallbacks(runnableopenVol);
	    	handleropenVol.postDelayed(runnableopenVol,delay); 
    	}
	    	
    }
    
   
    public void initControls()
    {
        try
        {
        	volumecontainer = findViewById(R.id.volumecontainer);

             volumeSeekbar = findViewById(R.id.seekBar1);
             audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
             // The bar ranges from 0 to the maximum stream volume, so progress values map directly
             // to volume indices.
             volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
             volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

             volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                 @Override
                 public void onStopTrackingTouch(SeekBar seekBar) {
                 }

                 @Override
                 public void onStartTrackingTouch(SeekBar seekBar) {
                 }

                 @Override
                 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                     // Flags 0 means no system volume UI is shown and no sound is played on the
                     // change.
                     audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                     addtimerVolume(3000,false,true);
                 }
             });

            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


	
	@Override
	protected void onResume() {
	
		addtimerVolume(3000,false,true);

		if(volumeSeekbar!=null)
		{
			if(currentVolume!=-1)
			{
				Log.i("addTimerOpen", "resume clled"+currentVolume);
				volumeSeekbar.setProgress(currentVolume);
			}
		}
      super.onResume();
	}
}
