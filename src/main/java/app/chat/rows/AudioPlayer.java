/*
 * Holds one MediaPlayer shared by the audio rows and tracks which entry is loaded (currentId), a
 * saved position per entry id, the entry waiting to play (pendingId), and a listener plus timer
 * that feed UI updates. play toggles, resumes or switches entries, and seek moves within one. Both
 * must call setSource before prepareAsync and arrange start or seek through a prepared listener.
 * destroy stops the timer and resets the player, and it is also the only way the player field
 * becomes null.
 */
package app.chat.rows;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.LongSparseArray;

import com.netlive.pbx.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import app.chat.rows.AudioAttachmentItem.AudioViewHolder;
import app.messages.entry.lifecycle.Destroyable;
import common.util.log.Logger;

public class AudioPlayer implements Destroyable {
	/**
	 * -1 means no entry is waiting to start.
	 */
	public long pendingId = -1;
	public PlaybackListener listener;
	/**
	 * Saved positions keyed by event id, read when a row rebinds or an entry is resumed.
	 */
	public LongSparseArray<PlaybackPosition> positions = new LongSparseArray<PlaybackPosition>();
	/**
	 * -1 means no source has been loaded.
	 */
	public long currentId = -1;
	public MediaPlayer player = new MediaPlayer();
	/**
	 * Created on first use and reused until destroy or completion cancels it.
	 */
	public Timer progressTimer;

	public AudioPlayer()
	{
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Schedules a single task 100 ms ahead that posts a position update to the UI thread through
	 * the listener's Activity. Nothing happens if there is no listener or the Activity is
	 * finishing. It also replaces the completion listener that play installs.
	 */
	public void startProgressTimer() {
		if (listener != null) {
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					final PlaybackListener listener = AudioPlayer.this.listener;
					final MediaPlayer player = AudioPlayer.this.player;
					AudioPlaybackCallback callback = (AudioPlaybackCallback) listener;
					Activity activity = callback.activity;
					if (activity != null && !activity.isFinishing()) {
						callback.activity.runOnUiThread(new PositionUpdater(callback, player));
					}
				}
			};
			if (progressTimer == null)
				progressTimer = new Timer();
			progressTimer.schedule(task, 100L);
			((AudioPlaybackCallback) listener).attachCompletionListener(player);
		}
	}

	/**
	 * The timer is cancelled before the player is reset, so no pending task can read a player that
	 * is being torn down.
	 */
	@Override
	public void destroy() {
		listener = null;
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer.purge();
			progressTimer = null;
		}

		if (player != null) {
			player.pause();
			player.reset();
			player = null;
		}
	}

	/**
	 * While playing, the player pauses. For the same id it saves the position and stops there; for
	 * another id it saves the current entry's position and loads the new one. When idle, the entry
	 * is loaded if nothing is, resumed if it is current, and otherwise switched to. A switched-to
	 * entry resumes from its saved position or starts from 0.
	 */
	public void play(final long id, Uri uri, Context context, final AudioViewHolder holder) {
		if (uri.getPath() == null)
			return;
		if (player.isPlaying()) {
			player.pause();
			if (id == this.currentId) {
				positions.put(id, new PlaybackPosition(uri, player.getCurrentPosition(), player.getDuration()));
			}
			else {
				positions.put(currentId, new PlaybackPosition(uri, player.getCurrentPosition(), player.getDuration()));
				player.reset();
				// prepareAsync returns at once, so the prepared listener set just after it is
				// still in place when preparation finishes.
				if (setSource(context, id, uri))
					player.prepareAsync();
				if (positions.get(id) != null) {
					seekWhenPrepared(positions.get(id).position, holder);
				}
				else {
					player.setOnPreparedListener(new PlayOnPreparedListener(this, holder));
				}
			}
			holder.playButton.setBackgroundResource(R.drawable.ic_play_grey600_48dp);
		}
		else {
			if (currentId < 0) {
				if (setSource(context, id, uri)) {
					player.setOnPreparedListener(new PlayOnPreparedListener(this, holder));
					player.prepareAsync();
				}
			}
			else if (id == this.currentId) {
				player.start();
				holder.playButton.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
			}
			else {
					player.reset();
					if (setSource(context, id, uri))
						player.prepareAsync();
					if (positions.get(id) != null) {
						seekWhenPrepared(positions.get(id).position, holder);
					}
					else {
						player.setOnPreparedListener(new PlayOnPreparedListener(this, holder));
					}
			}
		}

		// The saved position, timer and listener are dropped only when this entry had a saved
		// position.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer vmp) {
				if (positions.get(id) != null) {
					positions.remove(id);
					if (progressTimer != null) {
						progressTimer.cancel();
						progressTimer.purge();
						progressTimer = null;
					}
					listener = null;
				}
			}
		});
	}

	/**
	 * percent runs 0..100 and contextDuration, the row's own duration, is used unless its entry is
	 * the one loaded and the player knows its duration.
	 * For example, 40 of 90000 ms gives 36000. Multiplying first keeps precision; int overflow
	 * needs more than 21474836 ms.
	 */
	public void seek(final long id, Uri uri, Context context, int percent, int contextDuration, final AudioViewHolder holder) {
		if (uri.getPath() == null)
			return;
		int pos = contextDuration * percent / 100;
		if (id == currentId && player.getDuration() > 0)
			pos = player.getDuration() * percent / 100;
		player.seekTo(pos);

		// Setting a prepared listener on an already prepared player has no effect until the next
		// preparation, so here it only records the target.
		if (player.isPlaying()) {
			if (id == this.currentId) {
				positions.put(id, new PlaybackPosition(uri, pos, player.getDuration()));
				seekWhenPrepared(positions.get(id).position, holder);
			} else {
				positions.put(id, new PlaybackPosition(uri, pos, contextDuration));
				player.reset();
				if (setSource(context, id, uri))
					player.prepareAsync();
				if (positions.get(id) != null) {
					seekWhenPrepared(positions.get(id).position, holder);
				} else {
					player.setOnPreparedListener(new PlayOnPreparedListener(this, holder));
				}
			}
		}
		else if (id == currentId) {
			positions.put(id, new PlaybackPosition(uri, pos, player.getDuration()));
			int p = positions.get(id).position;
			player.setOnPreparedListener(new SeekOnPreparedListener(this, p));
		}
		else {
			positions.put(id, new PlaybackPosition(uri, pos, contextDuration));
			player.reset();
			if (setSource(context, id, uri))
				player.prepareAsync();
			if (positions.get(id) != null) {
				int p = positions.get(id).position;
				player.setOnPreparedListener(new SeekOnPreparedListener(this, p));
			}
		}
	}

	/**
	 * Returns false when the file cannot be opened; currentId is then -1, so the next play
	 * loads its entry anew.
	 */
	public final boolean setSource(Context context, long id, Uri uri)
	{
		currentId = id;
		try {
			player.setDataSource(context, uri);
			return true;
		} catch (IOException e) {
			Logger.ErrorLogger.error("AudioEntryCache", e);
			currentId = -1;
			return false;
		}
	}

	/**
	 * Replaces the prepared listener; once prepared, the player jumps to position, starts and
	 * shows the stop icon.
	 */
	public final void seekWhenPrepared(final int position, final AudioViewHolder holder)
	{
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer vmp) {
				vmp.seekTo(position);
				vmp.start();
				holder.playButton.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
			}
		});
	}

	/**
	 * Keeps only position and duration; the uri argument is not stored.
	 */
	public class PlaybackPosition {
		public int duration;
		public int position;

		public PlaybackPosition(Uri uri, int position, int duration) {
			this.position = position;
			this.duration = duration;
		}
	}

	/**
	 * Declares no methods; the code casts every listener to AudioPlaybackCallback.
	 */
	public interface PlaybackListener {
	}
}
