/*
 * Records a voicemail greeting from the microphone into a temporary file, uploads it through
 * GreetingManager, and lets the user play back or delete the stored greeting. getView caches the
 * child views, creates the progress dialog and GreetingManager, wires the record button and the
 * manager's listener, and starts loading playback. startRecording and stopRecording share
 * recorder, recording and recordStartTime with RecordingTimer. getView has to run before the
 * recording or playback methods, because it creates progressDialog and greetingManager and gives
 * the timer its holder.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netlive.pbx.R;

import java.io.File;
import java.io.IOException;

import app.preferences.ui.GreetingCallback;
import app.preferences.ui.VoicemailClickListener;
import audio.player.AuthenticatedMediaPlayer;

import unique.packagename.util.StorageUtils;
import unique.packagename.voicemail.greeting.GreetingManager;

public class PreferenceGreetingVoicemail extends DialogPreference {
	/**
	 * Set to 2 once playback loading has started; the prepared and error callbacks only dismiss
	 * the dialog when it is 2.
	 */
	public int state = 0; 
	
	public boolean recording = false;
	public MediaRecorder recorder = null;
	
	public Handler handler = new Handler();

	public Handler uiHandler;
	
	/**
	 * Ring buffer of the last 100 peak amplitudes; amplitudeIndex wraps from 99 back to 0.
	 */
	public int[] amplitudes = new int[100];
	public int amplitudeIndex = 0;
	/**
	 * elapsedRealtime in milliseconds at recording start, reset to 0 on stop; a negative value
	 * makes the timer show zero.
	 */
	public long recordStartTime;
	
	public GreetingManager greetingManager;
	public ProgressDialog progressDialog;
	public AuthenticatedMediaPlayer mediaPlayer;
	
	/**
	 * Refreshes the elapsed-time label as minutes, seconds and tenths, e.g. 75,450 ms gives
	 * 75450/60000 = 1, 75 % 60 = 15 and 754 % 10 = 4, so 1:15.4.
	 */
	public class RecordingTimer implements Runnable{
		public ViewHolder holder;
		@Override
		public void run() {
			long timeElapsed;
			if(recordStartTime < 0){
				timeElapsed = 0;
			}else{
				timeElapsed = SystemClock.elapsedRealtime() - recordStartTime;
			}
			int minutes = (int) (timeElapsed / 60000);
			int seconds = (int) (timeElapsed / 1000) % 60;
			int milliseconds = (int) (timeElapsed / 100) % 10;
			holder.infoText.setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds) + "." + milliseconds + "  Click to stop recording");
		    
			// update the volume knob
		    if(recorder != null){
		    	amplitudes[amplitudeIndex] = recorder.getMaxAmplitude();
		  
		    	if(amplitudeIndex >= amplitudes.length-1) {
		    		amplitudeIndex = 0;
		    	}else{
		    		amplitudeIndex++;
		    	}
		    }
		    
	    	// A zero delay reposts the timer on the next pass of the looper, so the label updates
	    	// continuously; the first run after recording becomes false restores the idle text and
	    	// ends the loop.
	    	if(recording){
				handler.postDelayed(this, 0);
			}else{
				holder.infoText.setText("Click to start recording");
			}
		}
	}
	
	/**
	 * Child views found once and stored as the row view's tag, so rebinding the same view skips
	 * the lookups.
	 */
	public class ViewHolder{
		public ImageButton recordButton;
		public TextView infoText;
		public RelativeLayout recorderLayout;
		public LinearLayout deleteLayout;
		public LinearLayout playLayout;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PreferenceGreetingVoicemail(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init();
	}

	public PreferenceGreetingVoicemail(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PreferenceGreetingVoicemail(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PreferenceGreetingVoicemail(Context context) {
		super(context, null);
		init();
	}

	public void init(){
		uiHandler = new Handler();
		this.setLayoutResource(R.layout.settings_preference_greeting_voicemail);
	}
	
 
	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);
		
		if(progressDialog == null){
			progressDialog = new ProgressDialog(this.getContext());
			// Prevent accidental dismissal of the dialog
			progressDialog.setCancelable(false);
		}
		
		ViewHolder holder = (ViewHolder) view.getTag();
		// Only a view without a holder gets a new holder and a new GreetingManager; a reused view
		// keeps the existing manager.
		if(holder == null){
			holder = new ViewHolder();
			
			// save view
			view.setTag(holder);
			
			Handler handler = new Handler();
			
			this.greetingManager = new GreetingManager();
			
			holder.recordButton = (ImageButton) view.findViewById(R.id.nagrywaj);
			holder.infoText = (TextView) view.findViewById(R.id.info_text);
			holder.recorderLayout = (RelativeLayout) view.findViewById(R.id.recorder);
			holder.deleteLayout = (LinearLayout) view.findViewById(R.id.greeting_voicemail_delete);
			holder.playLayout = (LinearLayout) view.findViewById(R.id.greeting_voicemail_play);
		}
		
		// Runs on every bind, releasing any earlier player before loading the greeting again.
		this.preparePlayback(holder);
		  
		holder.infoText.setText("Click to start recording");
		
		holder.recordButton.setOnClickListener(new VoicemailClickListener(this, holder));
		this.greetingManager.listener = new GreetingCallback(this, holder);
		
		// Points the shared timer at the current view so a running timer writes to the visible
		// label.
		timer.holder = holder;
		
		return view;
	}
	
	/**
	 * Only starts when external storage is mounted and the audio mode is MODE_NORMAL; any other
	 * mode, such as during a call, shows a toast and leaves recorder null.
	 */
	public final void startRecording(){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			 
			AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			int currentMode = audio.getMode();
			
			if (currentMode == AudioManager.MODE_NORMAL) {
				recorder = new MediaRecorder();
	    		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	    		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	    		recorder.setOutputFile(new File(StorageUtils.getHiddenFilePath("temp/"), "greeting_voicemail_temporary.mp3").getPath());
	    		recorder.setMaxDuration(100000);
				
				try {
					// MediaRecorder must be prepared before start; the start time and flag are set
					// only after start succeeds, and timer.run() draws the first readout and
					// begins the repost loop.
					recorder.prepare();
					recorder.start();
					recordStartTime = SystemClock.elapsedRealtime();
					recording = true;
					timer.run();
				} catch (IOException e) {
					e.printStackTrace();
					// Releasing and clearing the recorder keeps stopRecording from touching a
					// recorder that never started.
					recorder.release();
					recorder = null;
					Toast.makeText(getContext(), "Recording could not be started", Toast.LENGTH_SHORT).show();
				}
	    	}else{
	    		Toast.makeText(getContext(), getContext().getString(R.string.microphone_used_by_other_application), Toast.LENGTH_SHORT).show();
	    		}        			    				   
		 }
		 else{
			   Toast.makeText(getContext(), getContext().getResources().getString(R.string.insert_sd_card), Toast.LENGTH_LONG).show(); //Displays error message to user			            			
		 }    						
	}
	
	public final void stopRecording(){
    	if(recorder != null){
    		try {
    			// stop() throws a RuntimeException when no valid audio was captured, e.g. when
    			// stopped right after starting; catching it lets release still run.
    			recorder.stop();
    		} catch (RuntimeException e) {
    			e.printStackTrace();
    		}
    		recorder.release();
    		recorder = null;
    		recordStartTime = 0;
    		// Clearing the flag makes the timer's next run show the idle text and stop reposting.
    		recording = false;
    	}
	}

	public RecordingTimer timer = new RecordingTimer();

	public final void preparePlayback(final ViewHolder holder){                                                               
		if(mediaPlayer != null){
			mediaPlayer.release();
		}
		mediaPlayer = new AuthenticatedMediaPlayer();
		progressDialog.dismiss();
		
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        	// called asynchronously
            public void onPrepared(MediaPlayer mp) {
                if(progressDialog.isShowing() && state == 2){
                	progressDialog.dismiss();
                }
                
                // show the player
                holder.recorderLayout.setVisibility(View.VISIBLE);
                
                // The play click is wired only after preparation finishes; it starts whatever
                // player the mediaPlayer field holds at click time.
                holder.playLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mediaPlayer.start();
					}
				});
            }
        });
        
        Uri uri =  greetingManager.getGreetingUri();
        
        
        try {
			mediaPlayer.setDataSource(getContext(), uri);
			mediaPlayer.prepareAsync();
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				public boolean onError(MediaPlayer mp, int what, int extra) {
					mediaPlayer.reset();
					if (progressDialog.isShowing()	&& state == 2) {
						progressDialog.dismiss();
					}
					return false;
				}

			});

			progressDialog.setMessage("Synchronize greeting voicemail");
			progressDialog.show();

			state = 2;

		} catch (IOException e) {
			// If setting the data source fails, the dialog is not shown and state stays as it was,
			// though the delete click and timeout below are still set.
			e.printStackTrace();
		}
        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				greetingManager.deleteGreetingAsync();
			}
		});
		
		// If loading still has the dialog up after 5,000 ms, the player is reset and the dialog
		// closed so the screen is not blocked.
		uiHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(progressDialog.isShowing()){   
					mediaPlayer.reset();
					progressDialog.dismiss();
				}
			}
		}, 5000);

    }
	
	/**
	 * Uploads the same temporary file that startRecording writes, letting GreetingManager use the
	 * shared progress dialog.
	 */
	public final void uploadGreeting(){                                               
		//upload file to the server
		File file = new File(StorageUtils.getHiddenFilePath("temp/"), "greeting_voicemail_temporary.mp3");  
		greetingManager.uploadGreetingAsync(file, progressDialog);                        
	}

	/**
	 * UPLOAD_OK reloads playback so the new greeting is fetched; DELETE_OK hides the player and
	 * releases it, leaving mediaPlayer null, which preparePlayback tolerates; other statuses are
	 * ignored.
	 */
	public final void onGreetingStatus(ViewHolder holder, GreetingManager.Status status) {
		if(status == GreetingManager.Status.UPLOAD_OK){
			preparePlayback(holder);
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.uploading_success), Toast.LENGTH_LONG).show();
		}else if(status == GreetingManager.Status.DELETE_OK){
			holder.recorderLayout.setVisibility(View.GONE);
			// stop the player
			mediaPlayer.release();
			mediaPlayer = null;
			
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.deleting_success), Toast.LENGTH_LONG).show();
		}
		
	}
}
