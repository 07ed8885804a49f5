/*
 * Fills a one-to-one message's info screen from the server reply. The delivered date is shown when
 * present, and the read date only when it is present and read receipts are enabled in settings.
 */
package app.messages.info;

import android.content.Context;

import app.http.request.HttpRequestTask;
import app.util3.DateUtils2;
import unique.packagename.http.HttpActionResponse;

public class MessageInfoCallback extends HttpRequestTask {
  private final MessageInfoFragment fragment;


  public MessageInfoCallback(MessageInfoFragment fragment, Context context) {
    super(context);
    this.fragment = fragment;
  }

  @Override
  public void onResult(HttpActionResponse response) {
    if (response.getStatus() == HttpActionResponse.Status.OK && fragment.isAdded()) {
      // The cast relies on OK responses carrying a MessageInfoResponse, which is how
      // MessageInfoRequest.parseResponse builds them.
      MessageInfoFragment.MessageInfoResponse info = (MessageInfoFragment.MessageInfoResponse) response.getData();
      final boolean hasConfirmation = info.confirmed != null;
      if (hasConfirmation) {
        fragment.deliveredView.setText(DateUtils2.formatDateAndTime(fragment.getContext(), info.confirmed));
      }
      final boolean hasRead = info.read != null;
      // A missing date, or disabled read receipts for the read date, leaves that view's text as
      // inflated.
      if (hasRead && fragment.trackScreenView()) {
        fragment.readView.setText(DateUtils2.formatDateAndTime(fragment.getContext(), info.read));
      }
    }
  }
}
