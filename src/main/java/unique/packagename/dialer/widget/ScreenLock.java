/*
 * Incoming-call slide control: the user presses the end, accept or accept-video button and drags
 * it sideways, and once it crosses a threshold near the opposite button the matching
 * ScreenLockListener callback fires. initViews inflates the layout and registers this view as the
 * touch listener of all three buttons, so onTouch handles every gesture. A press hides the other
 * buttons and starts pulsing arrows, each move tracks the finger and tests the threshold, and
 * release or cancel snaps the button back and restores the idle layout. draggedView, startX and
 * touchOffsetX carry state from the press to the later events of the same gesture.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.util.log.Logger;

import com.netlive.pbx.R;

public class ScreenLock extends RelativeLayout implements View.OnTouchListener {


	public RelativeLayout rootLayout;
	/**
	 * X of the dragged button at the moment it was pressed; release moves it back here.
	 */
	public float startX;
	/**
	 * Button X minus the finger's raw X at the press, kept so the button does not jump under the
	 * finger while it is dragged.
	 */
	public float touchOffsetX;
	/**
	 * Button of the gesture in progress, or null between gestures.
	 */
	private View draggedView;
	public View acceptCallButton;
	public View acceptVideoButton;
	public View endCallButton;
	public TextView statusText;
	public ImageView leftArrow;
	public ImageView rightArrow;
	/**
	 * Decides whether a release shows or hides the video button; changed through setVideoEnabled.
	 */
	public boolean videoEnabled = true;
	/**
	 * Cleared just before any callback fires, so the first threshold crossed wins and no further
	 * callback fires while it stays false, even in later drags.
	 */
	public boolean actionEnabled = true;

	/**
	 * No-op default so onTouch can call the listener before setScreenLockListener has been called.
	 */
	public ScreenLockListener listener = new ScreenLockListener()
	{
		@Override public void onAcceptVideo() {}
		@Override public void onAcceptCall() {}
		@Override public void onEndCall() {}
	};


	public ScreenLock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(!isInEditMode()) {
			initViews();
		}
	}

	public ScreenLock(Context context) {
		super(context);
		initViews();
	}

	public ScreenLock(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()) {
			initViews();
		}
	}

	/**
	 * Every view field is assigned here, so this must run before any touch or setter call; the
	 * layout is inflated into this view first so the lookups find its children. The video button
	 * and both arrows start hidden.
	 */
	public final void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.new_calling_screenlock, this);
		statusText = (TextView) findViewById(R.id.screen_lock_text);
		rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
		acceptCallButton = rootLayout.findViewById(R.id.active_main_accept_call);
		acceptVideoButton = rootLayout.findViewById(R.id.active_main_accept_video);
		acceptVideoButton.setVisibility(View.GONE);
		endCallButton = rootLayout.findViewById(R.id.active_main_call_end);
		leftArrow = (ImageView) findViewById(R.id.arrow_left);
		rightArrow = (ImageView) findViewById(R.id.arrow_right);
		rightArrow.setVisibility(View.GONE);
		leftArrow.setVisibility(View.GONE);
		endCallButton.setOnTouchListener(this);
		acceptCallButton.setOnTouchListener(this);
		acceptVideoButton.setOnTouchListener(this);

	}





	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Masks off the pointer index bits, leaving the plain action code as getActionMasked
		// would.
		int action = event.getAction() & 0xFF;

		// Only one button is dragged at a time; touches on the others wait until it is released.
		if (draggedView != null && draggedView != view) {
			return false;
		}

		switch (action) {

			// On press only the touched button stays visible, the status text names the action,
			// and the arrow on the side it must travel starts pulsing; the video button shows and
			// animates both arrows because it may go either way.
			case MotionEvent.ACTION_DOWN: {
				switch(view.getId()) {
					case R.id.active_main_call_end: {
						statusText.setText(R.string.screen_lock_slide_reject);
						acceptCallButton.setVisibility(View.GONE);
						acceptVideoButton.setVisibility(View.GONE);
						endCallButton.setVisibility(View.VISIBLE);
						leftArrow.setImageResource(R.drawable.lock_reject);
						leftArrow.setVisibility(View.VISIBLE);
						rightArrow.setVisibility(View.GONE);
						leftArrow.startAnimation(createArrowAnimation(false));
						break;
					}
					case R.id.active_main_accept_call: {
						statusText.setText(R.string.screen_lock_slide_answer);
						acceptCallButton.setVisibility(View.VISIBLE);
						acceptVideoButton.setVisibility(View.GONE);
						endCallButton.setVisibility(View.GONE);
						rightArrow.setImageResource(R.drawable.lock_answer);
						rightArrow.setVisibility(View.VISIBLE);
						leftArrow.setVisibility(View.GONE);
						rightArrow.startAnimation(createArrowAnimation(true));
						break;
					}
					case R.id.active_main_accept_video: {
						statusText.setText(R.string.screen_lock_slide_answer);
						acceptCallButton.setVisibility(View.GONE);
						acceptVideoButton.setVisibility(View.VISIBLE);
						endCallButton.setVisibility(View.GONE);
						rightArrow.setImageResource(R.drawable.lock_video_right);
						rightArrow.setVisibility(View.VISIBLE);
						leftArrow.setImageResource(R.drawable.lock_video_left);
						leftArrow.setVisibility(View.VISIBLE);
						rightArrow.startAnimation(createArrowAnimation(true));
						leftArrow.startAnimation(createArrowAnimation(false));
						break;
					}
				}
				//begin dragging
				draggedView = view;
				startX = view.getX();
				// Example: a button at x=40 pressed where the finger's raw X is 60 gives
				// touchOffsetX -20, so a finger later at 200 places the button at 180.
				touchOffsetX = view.getX() - event.getRawX();

				break;
			}
			// Moves the button to the finger's X plus the offset with zero duration, then compares
			// its X against the other buttons' positions.
			case MotionEvent.ACTION_MOVE: {
                /*
				 * moving around
                 */

				view.animate().x(event.getRawX() + touchOffsetX)
						.setDuration(0).start();
				float buttonX = view.getX();

				switch (view.getId()) {
					case R.id.active_main_call_end:
						// End call fires once the button is left of 1.1 times the accept button's
						// X: with accept at x=100 that is any X below 110.
						if(buttonX < 1.1 * acceptCallButton.getX()){
							Logger.ErrorLogger.debug("ScreenLock + EndCall ");
							if(actionEnabled) {
								actionEnabled = false;
								listener.onEndCall();
							}
						}
						break;
					case R.id.active_main_accept_call:
						// Accept fires once the button is right of 0.9 times the end button's X:
						// with end at x=500 that is any X above 450.
						if (buttonX > 0.9 * endCallButton.getX()) {
							Logger.ErrorLogger.debug("ScreenLock + AcceptCall ");
							Logger.ErrorLogger.debug("ScreenLock + acceptAudioCall ");
							if(actionEnabled) {
								actionEnabled = false;
								listener.onAcceptCall();
							}
						}
						break;

					case R.id.active_main_accept_video:
						// Either threshold counts here, so dragging left past the accept-call mark
						// or right past the end-call mark both fire onAcceptVideo.
						if ((buttonX < 1.1 * acceptCallButton.getX()) || (buttonX > 0.9 * endCallButton.getX())) {
							Logger.ErrorLogger.debug("ScreenLock + AcceptVideo ");
							if(actionEnabled) {
								actionEnabled = false;
								listener.onAcceptVideo();
							}
						}
						break;
				}
				break;
			}
			// Release and cancel share one path: clearing draggedView lets any button start the
			// next gesture, the button returns to startX, and all buttons and the idle text come
			// back, with the video button following videoEnabled. The arrow animations repeat
			// forever, so they are cleared before the arrows are hidden.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				//reset UI
				draggedView = null;
				view.animate().x(startX).setDuration(0).start();
				statusText.setText(R.string.screen_lock_slide_to_answer_or_reject);
				acceptCallButton.setVisibility(View.VISIBLE);
				if(videoEnabled){
					acceptVideoButton.setVisibility(View.VISIBLE);
				}
				else{
					acceptVideoButton.setVisibility(View.GONE);
				}
				endCallButton.setVisibility(View.VISIBLE);
				leftArrow.clearAnimation();
				leftArrow.setVisibility(View.GONE);
				rightArrow.clearAnimation();
				rightArrow.setVisibility(View.GONE);
				break;
			}
		}
		rootLayout.invalidate();
		// Returning true consumes the event so this view keeps getting the rest of the gesture;
		// the early false above leaves touches on other buttons unhandled.
		return true;
	}


	public void setScreenLockListener(ScreenLockListener listener){
		this.listener = listener;
	}
	/**
	 * Only turning video on changes visibility here; turning it off takes effect at the next
	 * release or cancel, which then hides the button.
	 */
	public void setVideoEnabled(boolean videoEnabled){
		Logger.ErrorLogger.debug("ScreenLock + setVideoEnabled "+videoEnabled);
		this.videoEnabled = videoEnabled;
		if(videoEnabled){
			acceptVideoButton.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Builds an endlessly repeating 1500 ms pulse: a fade from transparent to opaque combined with
	 * a slide by the arrow's own width, to the right when the parameter is true and to the left
	 * otherwise. Inside this method the parameter shadows the rightArrow field.
	 * AnimationSet(false) lets each child keep its own interpolator, while its repeat and duration
	 * settings are set on it directly.
	 */
	public final AnimationSet createArrowAnimation(boolean rightArrow){
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setRepeatMode(Animation.RESTART);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setDuration(1500);

		TranslateAnimation translateAnimation;
		if(rightArrow){
			translateAnimation = new TranslateAnimation( Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 1.0f, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		}
		else{
			translateAnimation = new TranslateAnimation( Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, -1.0f, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		}
		translateAnimation.setRepeatMode(Animation.RESTART);
		translateAnimation.setRepeatCount(Animation.INFINITE);
		translateAnimation.setDuration(1500);
		translateAnimation.setFillAfter(true);

		AnimationSet set = new AnimationSet(false);
		set.addAnimation(alphaAnimation);
		set.addAnimation(translateAnimation);
		return set;
	}

	/**
	 * Interface definition for a callback to be invoked
	 * when user has interacted with the ScreenLock.
	 */
	public interface ScreenLockListener
	{

		/**
		 * Called when the user has dragged the accept call button to the right,
		 * i.e. wants to accept the audio call
		 */
		public void onAcceptCall();
		/**
		 * Called when the user has dragged the end call button to the left,
		 * i.e. wants to end/reject the audio call
		 */
		public void onEndCall();
		/**
		 * Called when the user has dragged the video button right/left
		 * while video call option is enabled,
		 * and wants to accept the video call
		 */
		public void onAcceptVideo();
	}




}
