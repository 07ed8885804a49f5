package app.media.viewer;

import android.media.AudioManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import audio.player.PauseButtonListener;
import audio.player.PlayButtonListener;
import audio.player.SpeakerToggleListener;
import audio.player.VideoPlayerController;

import common.util.log.Logger;

public class SurfaceCallback implements SurfaceHolder.Callback {
    public final MediaPlayerFragment fragment;

    public SurfaceCallback(MediaPlayerFragment fragment1) {
        fragment = fragment1;
    }

    /**
     * Each surface creation builds a fresh controller and wires it from the fragment's fields.
     * fragment.player is non-null only after this runs.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Surface created for the first time, set up the player
        Logger.ErrorLogger.debug("ContactInfo First surface created!");

        // Release the controller from an earlier surface and restore its audio state
        VideoPlayerController previous = fragment.player;
        if (previous != null) {
            if (previous.speakerButton != null || previous.voiceCall) {
                previous.audioManager.setMode(previous.previousAudioMode);
                previous.audioManager.setSpeakerphoneOn(previous.speakerWasOn);
            }
            previous.mediaPlayer.release();
        }

        // Initialize the VideoPlayerController
        fragment.player = new VideoPlayerController(fragment.getActivity());

        // Set up click listeners and seek bar listener
        fragment.playButton.setOnClickListener(new PlayPauseClickListener(fragment));
        fragment.seekBar.setOnSeekBarChangeListener(new SeekBarListener(fragment));
        fragment.surfaceView.setOnClickListener(new CloseClickListener(fragment));
        // fragment.player must already hold the new controller here.
        fragment.player.completionListener = new PlaybackCompletionListener(fragment);

        // Attach the surface, media source and controls to the player
        VideoPlayerController player = fragment.player;
        SurfaceView surfaceView = fragment.surfaceView;
        // The surface is attached before prepareDataSource() below.
        player.mediaPlayer.setSurface(surfaceView.getHolder().getSurface());
        player.surfaceView = surfaceView;
        // These fields are assigned before initSeekBar() and prepareDataSource() are called.
        player.sourceUri = fragment.uri;
        player.looping = fragment.looping;
        player.progressBar = fragment.seekBar;
        View playButton = player.playView;
        if (playButton != null) {
            playButton.setOnClickListener(new PlayButtonListener(player));
        }
        View pauseButton = player.pauseView;
        if (pauseButton != null) {
            pauseButton.setOnClickListener(new PauseButtonListener(player));
        }
        View speakerButton = player.speakerButton;
        if (speakerButton != null) {
            speakerButton.setOnClickListener(new SpeakerToggleListener(player));
        }
        player.initSeekBar();
        player.prepareDataSource();
        // Looping is applied after prepareDataSource().
        player.mediaPlayer.setLooping(player.looping);
        // This condition must match the one in MediaPlayerFragment.onDestroy, which restores the
        // two values saved here.
        if (player.speakerButton != null || player.voiceCall) {
            // Route playback through the call audio path and remember the previous audio state
            player.mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            // The mode is saved before it is changed; otherwise the restore would bring back
            // MODE_IN_CALL.
            player.previousAudioMode = player.audioManager.getMode();
            player.audioManager.setMode(AudioManager.MODE_IN_CALL);
            player.speakerWasOn = player.audioManager.isSpeakerphoneOn();
        }

        // Start playing the video
        fragment.player.play2();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // No need to do anything here
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface destroyed
        Logger.ErrorLogger.debug("ContactInfo First surface destroyed!");
    }
}
