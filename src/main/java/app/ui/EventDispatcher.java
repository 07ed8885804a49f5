package app.ui;

import app.ui.events.DialogAction;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Passes an action to each registered dialog listener in turn. The copy-on-write set drops
 * duplicate listeners and allows changes during dispatch.
 */
public class EventDispatcher {
    public CopyOnWriteArraySet<DialogAction.DialogActionListener> m_Listeners = new CopyOnWriteArraySet<>();

    public void dispatch(DialogAction action) {
        for (DialogAction.DialogActionListener listener : m_Listeners) {
            listener.onAction(action);
        }
    }
}
