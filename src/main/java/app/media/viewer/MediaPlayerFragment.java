package app.media.viewer;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;

import audio.player.AudioPlayerController;
import audio.player.VideoPlayerController;

/**
 * Hosts one video. The player is created only once the surface appears, and it is torn down in
 * onDestroy.
 */
public class MediaPlayerFragment extends Fragment {
    // Fields for media player and UI elements
    public VideoPlayerController player;
    public ImageView playButton;
    public SurfaceView surfaceView;
    public AppCompatSeekBar seekBar;
    public Uri uri;
    public boolean looping;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read the fragment arguments
        Bundle args = this.getArguments();
        // Arguments must be set and must carry "uri". A missing "looping" reads as false.
        uri = args.getParcelable("uri");
        looping = args.getBoolean("looping");

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.surface_fragment, container, false);

        // Find references to UI elements
        surfaceView = (SurfaceView) v.findViewById(R.id.surface);
        playButton = (ImageView) v.findViewById(R.id.play);
        seekBar = (AppCompatSeekBar) v.findViewById(R.id.seek_bar);

        // Set up a callback for the surface to detect its creation and set up the player
        surfaceView.getHolder().addCallback(new SurfaceCallback(this));

        return v;
    }

    @Override
    public void onDestroy() {
        // Release and clean up resources when the fragment is destroyed
        AudioPlayerController player = this.player;
        // The player exists only once the surface was created.
        if (player == null) {
            super.onDestroy();
            return;
        }
        if (player.mediaPlayer.isPlaying()) {
            player.pause();
        }
        // Order: stop, reset, restore audio, drop the listener, then release. The field is nulled
        // so nothing touches the released instance.
        player.updateProgress(0);
        player.mediaPlayer.reset();
        player.prepared = false;
        // Same condition as in SurfaceCallback, so audio state is restored only when it was saved.
        if (player.speakerButton != null || player.voiceCall) {
            // Restore the audio state saved when playback was set up
            player.audioManager.setSpeakerphoneOn(player.speakerWasOn);
            player.audioManager.setMode(player.previousAudioMode);
        }
        player.completionListener = null;
        player.mediaPlayer.release();
        player.mediaPlayer = null;
        player.activity = null;
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
