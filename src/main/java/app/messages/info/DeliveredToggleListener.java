/*
 * Click handler for a group message info row that toggles its details. When the read label is
 * visible it hides both the delivered state and the read label; otherwise it shows the read and
 * delivered states together.
 */
package app.messages.info;

import android.view.View;

public class DeliveredToggleListener implements View.OnClickListener {

  private final View view;
  private final GroupMessageInfoFragment fragment;

  public DeliveredToggleListener(GroupMessageInfoFragment fragment, View view) {
    this.fragment = fragment;
    this.view = view;
  }

  @Override
  public void onClick(View v) {
    if (fragment.isReadLabelShown(view)) {
      fragment.hideDeliveredState(view);
      fragment.hideReadLabel(view);
    } else {
      fragment.setReadState(view, true);
      fragment.setDeliveredState(view, true);
    }
  }
}
