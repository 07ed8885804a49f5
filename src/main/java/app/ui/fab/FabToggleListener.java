/*
 * Handles clicks on the main fab. Each click flips the controller's expanded flag, sets the icon
 * and tint for the new state, and animates every toggle item between its stored offset and its
 * laid-out position. The offsets must already have been set by FabPreDrawListener; otherwise they
 * are still 0 and the items do not move.
 */
package app.ui.fab;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.res.ColorStateList;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FabToggleListener implements View.OnClickListener {


	public final FabToggleController owner;

	public FabToggleListener(FabToggleController fabToggleController) {
		super();
		owner = fabToggleController;
	}

	@Override
	public void onClick(View v) {
		v.startAnimation(owner.clickAnimation);

		// Flipped before the branch, and expanded starts false, so the first click expands the
		// menu.
		owner.expanded = !owner.expanded;

		if (owner.expanded) {
			owner.fab.setImageResource(owner.expandedIcon);
			// The colour field holds a resource id, which is resolved to a colour through the
			// anchor's resources before tinting.
			owner.fab.setBackgroundTintList(ColorStateList.valueOf(owner.anchor.getResources().getColor(owner.expandedColor)));

			AnimatorSet animatorSet = new AnimatorSet();
			List<Animator> animators = new ArrayList<Animator>();
			// Each item gets four animators (two without a secondary view): both views slide from the stored offset back to their
			// laid-out position and fade in. All of them play together.
			for (FabToggleController.ToggleItem item : owner.items) {
				animators.add(owner
						.translateIn(item.view, item.offset));
				animators.add(owner.fadeIn(item.view));
				if (item.secondaryView != null) {
					animators.add(owner.translateIn(
							item.secondaryView,
							item.offset));
					animators.add(owner.fadeIn(item.secondaryView));
				}
			}
			animatorSet.playTogether(animators);
			animatorSet.start();
			owner.animateIcon();
		} else {
			owner.fab.setImageResource(owner.collapsedIcon);
			owner.fab.setBackgroundTintList(ColorStateList.valueOf(owner.anchor.getResources().getColor(owner.collapsedColor)));
			AnimatorSet animatorSet = new AnimatorSet();
			// Mirrors the expand branch: each view slides from its laid-out position out to the
			// stored offset and fades out, all in parallel.
			List<Animator> animators = new ArrayList<Animator>();
			for (FabToggleController.ToggleItem item : owner.items) {
				animators.add(owner.translateOut(item.view, item.offset));
				animators.add(owner.fadeOut(item.view));
				if (item.secondaryView != null) {
					animators.add(owner.translateOut(item.secondaryView,
							item.offset));
					animators.add(owner.fadeOut(item.secondaryView));
				}
			}
			animatorSet.playTogether(animators);
			animatorSet.start();
			owner.animateIcon();
		}

	}
}
