/*
 * Callback that receives the emoticon picked from an emoticon selection.
 */
package l.a.g0.listeners;

import app.chat.ui.Emoticons;

public interface SelectionListener {
    void notifySelected(Emoticons.Emoticon emoticon);
}
