package app.chat.rows;

import android.view.View;

import unique.packagename.events.data.EventData;

public class EventClickListener implements View.OnClickListener {

    public final EventEntryRenderer rowAdapter;
    public final EventData event;

    public EventClickListener(EventEntryRenderer rowAdapter, EventData event) {
        this.rowAdapter = rowAdapter;
        this.event = event;
    }

    @Override
    public void onClick(View v) {
        // The host is read at click time, and a click with no host is ignored.
        EventEntryRenderer.JumpListener host = rowAdapter.host;
        if (host != null) {
            host.jumpTo(event);
        }
    }
}
