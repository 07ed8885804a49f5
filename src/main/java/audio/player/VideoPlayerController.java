/*
 * Adds video to the authenticated player. When preparation finishes, it resizes the SurfaceView to
 * the largest size that fits inside the view's current bounds while keeping the video's aspect
 * ratio.
 */
package audio.player;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.ViewGroup;

@Deprecated
public class VideoPlayerController extends AuthenticatedAudioPlayer {
    public SurfaceView surfaceView;
	
    public VideoPlayerController(Activity activity) {
        super(activity);
    }
    
    @Override
    public void onPlaybackReady() {
		super.onPlaybackReady();
		
        int vidWidth = 0;
        int vidHeight = 0;
        int screenWidth = surfaceView.getWidth();
        int screenHeight = surfaceView.getHeight();
        vidWidth = mediaPlayer.getVideoWidth();
        vidHeight = mediaPlayer.getVideoHeight();
        // A zero size means no video size is known, for example for audio-only media, so the
        // layout is left as it is.
        if (vidWidth == 0 || vidHeight == 0) {
            return;
        }
    	
    	float videoAspect = (float)vidWidth / (float )vidHeight;

        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        float factor1 = (float)screenWidth / (float)vidWidth;
        float factor2 = (float)screenHeight / (float)vidHeight;
        // The smaller scale factor decides the fit. For a 1080x1920 surface and a 640x360 video,
        // factor1 is 1.69 and factor2 is 5.33, so the width fills 1080 and the height becomes 1080
        // / 1.78 = 607.
        if (factor1 > factor2) {
        	lp.width = (int)((float)screenHeight * videoAspect);
        	lp.height = screenHeight;
        } else {
        	lp.width = screenWidth;
        	lp.height = (int)((float)screenWidth / videoAspect);        	
        }
        surfaceView.setLayoutParams(lp);
	}
}
