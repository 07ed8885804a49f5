/*
 * Runnable that calls the fragment's attach-button handler, so a click can be posted and handled
 * later.
 */
package app.chat.ui;

public class ChatFragmentCaller implements Runnable {

    public final BaseMessagesFragment fragment;

    public ChatFragmentCaller(BaseMessagesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.onAttachButtonClicked();
    }
}
