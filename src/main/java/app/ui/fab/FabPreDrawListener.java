/*
 * Runs once, just before the first draw after it is registered. For each toggle item it records
 * the vertical offset that stacks the item on the fab layout and moves the item's views there.
 */
package app.ui.fab;

import android.view.ViewTreeObserver;

public class FabPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

	public final FabToggleController	owner;

	public FabPreDrawListener(FabToggleController fabToggleController) {
		super();
		owner = fabToggleController;
	}

	@Override
	public boolean onPreDraw() {
		// Unregisters itself first, so later draws neither recompute nor reapply the offsets.
		owner.fabContainer.getViewTreeObserver().removeOnPreDrawListener(this);
		for (FabToggleController.ToggleItem item : owner.items) {
			// offset that moves the click target's centre onto the centre of the fab layout
			float newItemTranslationY = owner.messagesFabLayout.getY() + owner.messagesFabLayout.getHeight() / 2 - (item.clickTarget.getY() + item.clickTarget.getHeight() / 2);
			item.offset = newItemTranslationY;
			item.view.setTranslationY(newItemTranslationY);
			if (item.secondaryView != null) {
				item.secondaryView.setTranslationY(newItemTranslationY);
			}
		}
		return true;
	}
}
