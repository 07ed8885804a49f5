/*
 * Receives a display-name lookup result and shows it in a text view prefixed with "~ ", making the
 * view visible. An empty or null name leaves the view unchanged.
 */
package app.messages.info;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.threads.UnknownNumbersCache;

public class StatusTextListener implements UnknownNumbersCache.LookupListener {

  private final TextView textView;

  public StatusTextListener(GroupMessageInfoFragment fragment, TextView textView) {
    this.textView = textView;
  }

  @Override
  public void onResult(String number, String displayName) {
    if (!TextUtils.isEmpty(displayName)) {
      textView.setText("~ " + displayName);
      textView.setVisibility(View.VISIBLE);
    }
  }

}
