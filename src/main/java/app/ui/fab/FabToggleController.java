/*
 * Holds the state of an expandable floating action button menu: its toggle items, the expanded
 * flag, the icons and colours for each state, and factories for slide and fade animators. The
 * constructor finds the container views under the anchor, and addItem registers each item and
 * hides it at once. FabPreDrawListener fills in each item's offset after layout, and
 * FabToggleListener reads the offsets and the flag to animate the items in or out.
 */
package app.ui.fab;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.List;

public class FabToggleController {
	/**
	 * Shared with FabPreDrawListener and FabToggleListener, which both iterate it in insertion
	 * order.
	 */
	public List<ToggleItem>				items				= new ArrayList<FabToggleController.ToggleItem>();

	public boolean						expanded			= false;
	public View.OnClickListener			clickListener;
	/**
	 * Started on the clicked view by FabToggleListener; it dims the view to 80% opacity.
	 */
	public AlphaAnimation				clickAnimation		= new AlphaAnimation(1.0f, 0.8f);
	public View							anchor;
	public LinearLayout					messagesFabLayout;
	public FloatingActionButton			fab;
	public ViewGroup					fabContainer;
	public int							collapsedColor		= R.color.vippie_violet;
	public int							expandedColor		= R.color.vippie_violet;

	// Animation target
	public int							collapsedIcon		= R.drawable.ic_list_add;
	public int							expandedIcon		= R.drawable.icon_x;

	/**
	 * view and secondaryView animate together, clickTarget is used only to measure where the item
	 * sits, and offset is the collapsed translationY written by FabPreDrawListener.
	 */
	public class ToggleItem {
		public View		view;
		public View		secondaryView;
		public View		clickTarget;
		public float	offset;

		public ToggleItem() {
			super();
		}
	}

	/**
	 * Slides a view from its laid-out position to the collapsed offset, and translateIn does the
	 * reverse. All four factories use the platform's medium animation duration and return
	 * animators that have not been started.
	 */
	public final Animator translateOut(View view, float offset) {
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", 0, offset);
		int duration = anchor.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime);
		objectAnimator.setDuration(duration);
		return objectAnimator;
	}

	public final Animator translateIn(View view, float offset) {
		ObjectAnimator animation = ObjectAnimator.ofFloat(view, "translationY", offset, 0);
		int duration = anchor.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime);
		animation.setDuration(duration);
		return animation;
	}

	public final Animator fadeOut(View view) {
		ObjectAnimator animation = ObjectAnimator.ofFloat(view, "alpha",
				1.0f,
				0.0f);
		int duration = anchor.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime);
		animation.setDuration(duration);
		return animation;
	}

	public final Animator fadeIn(View view) {
		final ObjectAnimator animation = ObjectAnimator.ofFloat(view, "alpha",
				0.0f,
				1.0f);
		int duration = anchor.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime);
		animation.setDuration(duration);
		return animation;
	}

	public FabToggleController(View view, View.OnClickListener onItemClickListener) {
		clickListener = onItemClickListener;
		anchor = view;
		messagesFabLayout = view.findViewById(R.id.messages_new_fab_layout);
		fabContainer = view.findViewById(R.id.fab_container);
		if (fabContainer == null) {
			throw new RuntimeException("Fabs must be placed inside Relativelayout fab_container");
		}

	}

	/**
	 * Looks the ids up under the anchor, and a secondaryIcon of 0 or less means there is no
	 * secondary view. The views fade out at once so that a new item starts collapsed. Clicks are
	 * forwarded to whatever clickListener holds at click time.
	 */
	public void addItem(int threadIcon, int secondaryIcon, int clickTarget) {
		View view = anchor.findViewById(threadIcon);
		ToggleItem item = new ToggleItem();
		item.view = view;
		item.clickTarget = anchor.findViewById(clickTarget);
		if (secondaryIcon > 0) {
			item.secondaryView = anchor.findViewById(secondaryIcon);
		}
		AnimatorSet animatorSet = new AnimatorSet();
		List<Animator> animators = new ArrayList<Animator>();
		animators.add(fadeOut(item.view));
		if (item.secondaryView != null) {
			animators.add(fadeOut(item.secondaryView));
		}
		animatorSet.playTogether(animators);
		animatorSet.start();
		animateIcon();
		items.add(item);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onClick(v);
			}
		});
	}

	public final void animateIcon() {
		// Only a drawable that implements Animatable is started; a static icon is left unchanged.
		Drawable d = fab.getDrawable();
		if (d instanceof Animatable) {
			((Animatable) d).start();
		}
	}

}
