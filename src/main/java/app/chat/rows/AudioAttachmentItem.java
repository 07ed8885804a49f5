/*
 * Renders a chat row for an audio attachment and ties it to one shared AudioPlayer, which
 * getDestroyable creates and each bind receives as its Destroyable. newView picks the incoming or
 * outgoing layout and stores the widgets in the holder. bindView shows the stored duration and
 * wires the seek bar and play button. It then restores the bar from the player's saved or live
 * position and starts playback for the row marked pending once its file is present. startPlayback
 * makes this row the player's listener and arms the progress timer, and updateProgress keeps the
 * bar moving while audio plays.
 */
package app.chat.rows;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.io.File;

import app.chat.ui.SmileyMatch;
import app.messages.entry.lifecycle.Destroyable;
import app.util.StringBuilders;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.service.cloud.MyFirebaseMessagingService.PushUtils;

public class AudioAttachmentItem extends EventEntryRenderer {

	@Override
	public EntryViewHolder createHolder(Destroyable c) {
		return new AudioViewHolder(c);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
						   IEntryTypeProvider.ViewMode viewMode, Destroyable cache) {
		// 1 marks an incoming entry
		int direction = cursor.getInt(12);
		View view;
		// Any direction value other than 1 gets the outgoing layout.
		if (direction == 1)
			view = inflateRow(inflater, cursor, R.layout.audio_attachement_incomming_item, viewMode, cache);
		else
			view = inflateRow(inflater, cursor, R.layout.audio_attachment_outgoing_item, viewMode, cache);

		// The cast assumes inflateRow tagged the view with the holder built by createHolder.
		AudioViewHolder holder = (AudioViewHolder) view.getTag();
		holder.durationView = (TextView) view.findViewById(R.id.messages_list_row_audio_player_duration);
		holder.playButton = (ImageView) view.findViewById(R.id.messages_list_row_image_audio_start_stop);
		holder.seekBar = (SeekBar) view.findViewById(R.id.messages_list_row_audio_player_seek_bar);
		holder.progressBar = (ProgressBar) view.findViewById(R.id.processing_progress);
		holder.replyContainer = (FrameLayout) view.findViewById(R.id.tiny_component);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor, SmileyMatch smileyMatch, Destroyable c) {
		// Runs before holder.event is read below, which is then cast to AudioAttachmentEventData.
		super.bindView(view, context, cursor, smileyMatch, c);

		AudioViewHolder holder = (AudioViewHolder) view.getTag();
		AudioAttachmentEventData event = (AudioAttachmentEventData)holder.event;
		final String fileDuration = event.getData("data4");
		// An empty duration leaves the text blank and gives the seek listener a duration of 0.
		// Otherwise the value must parse as an int, or parseInt throws NumberFormatException.
		if (TextUtils.isEmpty(fileDuration)) {
			holder.durationView.setText((String)null);
			holder.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this, holder, c, context, 0));
		} else {
			holder.durationView.setText(PushUtils.formatDuration(Integer.parseInt(fileDuration)));
			holder.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this, holder, c, context, Integer.parseInt(fileDuration)));
		}
		holder.seekBar.setFocusable(false);
		// c may be null; the click listener then gets a null player and the restore steps below
		// are skipped.
		AudioPlayer cache = (AudioPlayer)c;
		holder.playButton.setOnClickListener(new PlayClickListener(this, holder, cache, context));

		if (cache != null)
		{
			float pos = 0;
			int dur = 0;
			float progress = 0;

			// A saved position wins over the live player, so a paused or switched-away entry shows
			// where it stopped.
			AudioPlayer.PlaybackPosition playing = cache.positions.get(event.eventId);
			if (playing != null)
			{
				pos = (float)(playing.position);
				dur = (playing.duration);
				// Percent of the track, e.g. 15000 of 60000 gives 25.
				progress = pos / dur * 100;
			}
			else if (event.eventId == cache.currentId)
			{
				pos = (float)(cache.player.getCurrentPosition());
				dur = (cache.player.getDuration());
				progress = pos / dur * 100;
			}
			holder.seekBar.setProgress((int) progress);

			// Only the loaded entry shows the stop icon while playing. startPlayback then moves
			// the listener to this holder so timer updates reach the row currently on screen.
			if (event.eventId == cache.currentId && context instanceof Activity)
			{
				if (cache.player.isPlaying())
				{
					setPlayButtonIcon(false, holder);
				}
				else
				{
					setPlayButtonIcon(true, holder);
				}

				startPlayback((Activity) context, holder, cache);
			}
			else
				setPlayButtonIcon(true, holder);
		}

		// update view
        if (cache != null && cache.pendingId == event.eventId) {
			// While the file is absent and still downloading, the spinner shows and pendingId
			// stays set, so a later bind retries. Otherwise playback starts if a path exists.
			if (!new File(event.getFilePath()).exists() && event.isDownloading()) {
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.progressBar.setVisibility(View.GONE);
				String filePath = event.getFilePath();
				if (StringBuilders.isNotEmpty(filePath)) {
					cache.play(event.eventId, Uri.parse(filePath), context, holder);
					if (context instanceof Activity) {
						startPlayback((Activity) context, holder, cache);
					}
				}
				// Cleared even when the path is empty, so the pending play is attempted only once.
				cache.pendingId = -1;
			}
		} else {
			holder.progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * If another row was the listener, its icon is set from the player state first: play when
	 * paused, stop when playing. The new listener then replaces it and the timer is started for
	 * this row.
	 */
	public final void startPlayback(Activity activity, AudioViewHolder holder, AudioPlayer cache) {
		AudioPlayer.PlaybackListener listener = new AudioPlaybackCallback(this, activity, cache, holder);
		if (cache.listener != null) {
			boolean toPlay =  !cache.player.isPlaying();
			updatePlayButton(((AudioPlaybackCallback)cache.listener).item, toPlay,
					((AudioPlaybackCallback)cache.listener).holder);
		}
		cache.listener = listener;
		cache.startProgressTimer();

	}

	/**
	 * Shows the player's total duration, used after completion to replace the elapsed time.
	 */
	public final void updateDuration(AudioViewHolder holder, MediaPlayer mp)
	{
		holder.durationView.setText(PushUtils.formatDuration(mp.getDuration()));
	}

	public static void updatePlayButton(AudioAttachmentItem item, boolean toPlay, AudioViewHolder holder)
			   {
		item.setPlayButtonIcon(toPlay, holder);
	}

	/**
	 * true shows the play icon, false the stop icon.
	 */
	public final void setPlayButtonIcon(boolean set, AudioViewHolder holder)
	{
		if (set)
			holder.playButton.setBackgroundResource(R.drawable.ic_play_grey600_48dp);
		else
			holder.playButton.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
	}

	/**
	 * Converts the live position to a percent, e.g. 30000 of 120000 ms gives 25; a zero duration
	 * gives 0.
	 */
	public final void updateProgress(AudioViewHolder holder, MediaPlayer player, AudioPlayer cache)
	{
		if (player == null)
			return;

		boolean playing = player.isPlaying();
		int currentPosition = player.getCurrentPosition();
		int duration = player.getDuration();
		float tot = 0;
		if (duration != 0)
			tot = ((float)(currentPosition) / duration) * 100;
		// The bar only moves forward here, so a tick never pulls it back behind a position the
		// user has just set. The elapsed-time text changes only while audio plays.
		if (holder.seekBar.getProgress() <= tot) {
			holder.seekBar.setProgress((int) tot);
			if (player.isPlaying()) {
				String progress = PushUtils.formatDuration(currentPosition);
				holder.durationView.setText(progress);
			}
		}
		// The timer task fires once, so rescheduling here keeps the ticks going until playback
		// stops.
		if (playing)
			cache.startProgressTimer();
	}

	/**
	 * Each call returns a fresh AudioPlayer with its own MediaPlayer.
	 */
	@Override
	public Destroyable getDestroyable() {
		return new AudioPlayer();
	}

	public static class AudioViewHolder extends EntryViewHolder
	{
		public ImageView playButton;
		public TextView durationView;
		public SeekBar seekBar;
		public ProgressBar progressBar;

		public AudioViewHolder(Destroyable c) {
			super(c);
		}
	}
}
