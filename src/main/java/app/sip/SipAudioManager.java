/*
 * Plays the sounds of a call: looping tones from app resources, a ringtone played by a background
 * thread, and vibration. Beep, dialing and music on hold all share the single beepPlayer, so a
 * start call does nothing while any of them already plays, and each stop method ends whichever one
 * is playing. A RingerThread polls the ringer mode until stopRunning clears its flag, then
 * releases its own player and cancels vibration; stopRinging and stopHold only clear the flag and
 * drop the reference.
 */
package app.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.netlive.pbx.R;

import java.io.IOException;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.settings.preference.VibrationPreference;
import common.util.log.Logger;
import app.sip.manager.SipClient;
import app.sip.manager.SipVideoConfigurator;

public class SipAudioManager extends SipVideoConfigurator {

	/**
	 * A thread playing a looping ringtone while it is running.
	 */
	public class RingerThread extends Thread {

		/**
		 * Volatile because stopRunning writes it from another thread while run polls it.
		 */
		public volatile boolean running = false;
		public Uri ringtoneUri = null;
		public MediaPlayer player = null;

		public VibrationPreference.Type vibrationType;

		/**
		 * {@code RingerThread} constructor.
		 *
		 * @param ringtoneUri a uri with ringtone.
		 */
		public RingerThread(Uri ringtoneUri) {
			this.ringtoneUri = ringtoneUri;
			vibrationType = VibrationPreference.Type.TYPE_OFF;
		}

		/**
		 * Creates the ringtone player lazily and does nothing without a uri or when a player
		 * already exists; startMediaPlayer returns null on failure, so a later call tries again.
		 */
		public final void ensurePlayer() {
			if (ringtoneUri == null) {
				return;
			}

			if (player == null) {
				// With bluetooth enabled the ringtone goes to the voice call stream, otherwise to
				// the ring stream.
				int stream = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).isBluetoothEnabled() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING;
				player = startMediaPlayer(ringtoneUri, stream, true);
			}
		}

		@Override
		public synchronized void start() {
			// Set before super.start so run does not see false and return at once.
			running = true;
			// vibrate unless the phone is silent
			if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				// Repeat index 1 loops the pattern from its second entry until the vibrator is
				// cancelled when run ends.
				vibrator.vibrate(vibrationType.vibrationTimeParrent, 1);
			}
			super.start();
		}

		public synchronized void stopRunning() {
			running = false;
		}

		@Override
		public void run() {
			// Returns without playing if stopRunning ran between start and the thread beginning.
			if (!running) {
				return;
			}
			//
			int lastState = audioManager.getRingerMode();

			ensurePlayer();
			//
			while (running) {
				try {
					// A stop request is noticed on the next pass, within about 100 ms.
					Thread.sleep(100);
					int currentState = audioManager.getRingerMode();

					if (lastState != currentState) {
						// Only a change into normal mode creates the player, e.g. a phone switched
						// from vibrate back to normal starts ringing; other changes only update
						// lastState.
						if (currentState == AudioManager.RINGER_MODE_NORMAL) {
							ensurePlayer();
						}
						lastState = currentState;
					}
				} catch (IllegalStateException e) {
					Logger.ErrorLogger.info(e);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Cleanup runs on this thread after the loop ends, so sound and vibration stop shortly
			// after stopRunning returns, not inside it.
			if (player != null) {
				player.release();
				player = null;
			}

			if (vibrator != null) {
				vibrator.cancel();
			}
		}
	}

	public AudioManager audioManager;

	public MediaPlayer beepPlayer;
	public RingerThread ringThread;
	public RingerThread holdThread;
	public Vibrator vibrator;
	public Context context;

	/**
	 * {@code SipAudioManager} constructor.
	 *
	 * @param context a context.
	 */
	public SipAudioManager(Context context) {
		this.context = context;
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

		vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onFailed(SipClient sipClient) {
	}

	public void onStart() {
	}



	public final Uri getResourceUri(int resource) {
		return Uri.parse(String.format("android.resource://%s/%d", context.getPackageName(), resource));
	}

	/**
	 * Returns an already started, looping player on the voice call stream at 0.8 volume, or null
	 * if the resource cannot be loaded.
	 */
	public final MediaPlayer createPlayer(int resourceSound) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

		try {
			mediaPlayer.setDataSource(context, getResourceUri(resourceSound));
			mediaPlayer.prepare();
			mediaPlayer.setVolume(0.8f, 0.8f);
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
			return mediaPlayer;
		} catch (IOException e) {
			Logger.ErrorLogger.info(e);
			mediaPlayer.release();
			mediaPlayer = null;
		}

		return null;
	}

	/**
	 * Starts beep beep noise.
	 */
	public void startBeepBeep() {
		Logger.ErrorLogger.info("SipAudioManager - startBeepBeep");
		// Skipped while beepPlayer holds any sound, including the dialing tone.
		if (beepPlayer == null) {
			beepPlayer = createPlayer(R.raw.beepbeep4s);
		}
	}

	/**
	 * Starts dialing noise.
	 */
	synchronized public void startDialing() {
		Logger.ErrorLogger.info("SipAudioManager - Start dialing");
		if (beepPlayer == null) {
			beepPlayer = createPlayer(R.raw.dialing);
		}
	}

	/**
	 * Stops beep beep noise.
	 */
	public void stopBeepBeep() {
		Logger.ErrorLogger.info("SipAudioManager - stopBeepBeep");
		if (beepPlayer != null) {
			try {
				beepPlayer.stop();
				beepPlayer.release();
				beepPlayer = null;

			} catch (Exception e) {
				// If stop or release throws, releasePlayer retries both steps separately and the
				// field is cleared either way.
				releasePlayer(beepPlayer);
				beepPlayer = null;
			}
		}
	}

	/**
	 * Stops dialing noise.
	 */
	synchronized public void stopDialing() {
		Logger.ErrorLogger.info("SipAudioManager - Stop dialing");
		if (beepPlayer != null) {
			try {
				beepPlayer.stop();
				beepPlayer.release();
				beepPlayer = null;

			} catch (Exception e) {
				releasePlayer(beepPlayer);
				beepPlayer = null;
			}
		}
	}


	synchronized public void stopRinging() {
		if (ringThread != null) {
			ringThread.stopRunning();
			ringThread = null;
		}
	}

	public void stopMusicOnHold() {

		if (beepPlayer != null) {
			try {
				beepPlayer.stop();
				beepPlayer.release();
				beepPlayer = null;
			} catch (Exception e) {
				Logger.ErrorLogger.error("Smth is wrong with stop play music on hold", e);
				releasePlayer(beepPlayer);
				beepPlayer = null;
			}
		}

	}

	public void stopHold() {
		if (holdThread != null) {
			holdThread.stopRunning();
			holdThread = null;
		}
	}

	/**
	 * Prepares synchronously, starts, then sets looping. Non looping players release themselves on
	 * completion. Any exception releases the partly built player and returns null.
	 */
	public final MediaPlayer startMediaPlayer(Uri uri, int stream, final boolean looping) {
		MediaPlayer ringerPlayer = null;

		try {
			ringerPlayer = new MediaPlayer();
			Logger.ErrorLogger.info("SipAudioManager playing with media player: " + uri);
			ringerPlayer.setDataSource(context, uri);
			ringerPlayer.setAudioStreamType(stream);
			ringerPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					if (!looping) {
						Logger.ErrorLogger.info("SipAudioManager releasing media player on completion");
						releasePlayer(player);
					}
				}
			});
			ringerPlayer.prepare();
			ringerPlayer.start();
			ringerPlayer.setLooping(looping);
		} catch (Exception e) {
			Logger.ErrorLogger.error("SipAudioManager error starting media player");
			releasePlayer(ringerPlayer);
			ringerPlayer = null;
		}

		return ringerPlayer;
	}

	/**
	 * Stop and release are tried separately so a failing stop, such as on a player that never
	 * started, still lets release run.
	 */
	public final void releasePlayer(MediaPlayer player) {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
				Logger.ErrorLogger.error("SipAudioManager error stoping media player: " + e);
			}

			try {
				player.release();
			} catch (Exception e) {
				Logger.ErrorLogger.error("SipAudioManager error releasing media player: " + e);
			}
		}

	}
}
