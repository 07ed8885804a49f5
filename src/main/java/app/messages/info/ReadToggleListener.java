/*
 * Click handler for a group message info row that toggles only the delivered label: it hides the
 * label when visible and otherwise shows the delivered state.
 */
package app.messages.info;

import android.view.View;

public class ReadToggleListener implements View.OnClickListener {

  private final View view;
  private final GroupMessageInfoFragment fragment;

  public ReadToggleListener(GroupMessageInfoFragment fragment, View view) {
    this.fragment = fragment;
    this.view = view;
  }

  @Override
  public void onClick(View v) {
    if (fragment.isDeliveredLabelShown(view)) {
      fragment.hideDeliveredLabel(view);
    } else {
      fragment.setDeliveredState(view, true);
    }
  }
}
