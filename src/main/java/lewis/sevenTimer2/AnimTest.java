/*
 * Builds a looping AnimationDrawable from the frame images that Provider.GetAnimFrames lists and
 * shows it in imgSimpleAnim. Refresh shows a progress dialog, keeps the screen on and starts run
 * on a new thread. run downloads and decodes the images into al, then posts to handler, which on
 * the main thread closes the dialog, attaches and starts al and releases the screen. On return
 * from AnimPrefs the animation is stopped and, if settings changed, al is dropped so the next run
 * rebuilds it; al, frames and pd are shared by both threads.
 */
package lewis.sevenTimer2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AnimTest extends Activity implements Runnable {
    private ArrayList<AnimFrame> frames;
    private ImageView imgSimpleAnim;
	private ProgressDialog pd;
	/**
	 * Null means the images must be decoded; run fetches the frame list every time but decodes
	 * only while this is null, so an unchanged return from settings just redisplays the same
	 * drawable.
	 */
	private AnimationDrawable al = null;
	private View.OnClickListener settingsClick
    = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intentFlash = new Intent(AnimTest.this, AnimPrefs.class);
            startActivityForResult(intentFlash, 0);
        }
    };
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			// An "error" of "memory" comes from run running out of memory; the alert reports how
			// many frames were added before that, and the frames loaded so far are still shown
			// below.
			if (msg != null)
			if (msg.getData() != null)
			if (msg.getData().getString("error") != null
			&& msg.getData().getString("error").equals("memory"))
			{
				new AlertDialog.Builder(AnimTest.this)
				.setMessage("Out of memory!! Try reducing resolution or number of frames. "
						.concat("(Frames loaded:")
						.concat(String.valueOf(al.getNumberOfFrames())
								.concat(")")))
						.setTitle("Amnesia Error")
						.setCancelable(true).show();
			}	
			pd.dismiss();
			try
			{
				imgSimpleAnim.setBackgroundDrawable(al);
				al.start();
			}
			catch (OutOfMemoryError omex)
			{
				new AlertDialog.Builder(AnimTest.this)
				.setMessage("Out of memory!!")
				.setTitle("Amnesia Error")
				.setCancelable(true).show();
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	};
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anim_test);
		
		ImageButton btnSettings = (ImageButton) findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(settingsClick);
        
        imgSimpleAnim = (ImageView)findViewById(R.id.imgSimpleAnim);
        // al is null on a fresh instance, so creation starts a download.
        if (al == null)
        {
        	Refresh();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	boolean modified = false;
    	if (requestCode == 0)
    	{
    		try
    		{
    			// AnimPrefs sets a result only when a preference changes, so data is null when the
    			// user just backs out and modified stays false.
    			modified = data != null && data.getBooleanExtra("changed", false);
    		}
    		finally
    		{
    			al.stop();
    			//Settings changed: rebuild the animation from scratch
    			if (modified)
    			{
    				al = null;
    				imgSimpleAnim.setBackgroundDrawable(null);
    			}
    			Refresh();
    		}
    	}
    }

	private void Refresh() {
		
		pd = ProgressDialog.show(this, "Please Wait...", "Downloading content...", true, false);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		new Thread(this).start();
	}
	
	@Override
	public void run() {
		
        // Frames after the first last 1000 / speed ms with integer division: the default "2" gives
        // 500 ms, "3" gives 333 ms.
        long iSpeed = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(this).
                        getString("AnimSpeedPref", "2"));
        
        //TODO: GET ANIM. PREFERENCE
		Provider objDP = new Provider(this);
        frames = objDP.GetAnimFrames(AnimFrameType.EVIEW);		
		boolean urlLoadErrorOccurred = false;
        if (al == null)
        {
	        al = new AnimationDrawable();
	        al.setOneShot(false);
	        // Walks the list backwards, so index 0 is added last and holds 1500 ms before the loop
	        // restarts; three frames at speed 2 play as 2, 1, 0 for 500, 500, 1500 ms.
	        for (int i = frames.size() - 1; i >= 0; i--) {
	        	Drawable dr;
				try {
					// A frame whose URL fails to load, or whose content is no picture, is skipped
					// and the loop goes on.
					InputStream is = (InputStream) new URL(frames.get(i).url).getContent();
					dr = Drawable.createFromStream(is, "frame".concat(String.valueOf(i)));
					is.close();
					if (dr == null)
					{
						continue;
					}
		        	if (i == 0)
		        	{
		        		//first one
		        		al.addFrame(dr, 1500);
		        	}
		        	else
		        	{
		        		//other frames
		        		al.addFrame(dr, (int) (1000 / iSpeed));
		        	}
				} catch (OutOfMemoryError ome)
				{
					// Stops decoding; the flag keeps the empty message below from being sent, so
					// handler runs once, with the memory error.
					Bundle bun = new Bundle();
					bun.putString("error", "memory");
	            	Message msg = new Message();
	            	msg.setData(bun);
					handler.sendMessage(msg);
					urlLoadErrorOccurred = true;
					break;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
        }
        if (!urlLoadErrorOccurred)
        {
        	handler.sendEmptyMessage(0);
        }
	}

}
