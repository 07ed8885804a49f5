/*
 * Base reply preview: createView inflates the preview layout and tags it with a ViewHolder, and
 * bind fills that holder from an event. Binding sets the sender, the text, the cancel button, the
 * incoming or outgoing side line and the image. Subclasses override bindText and hideImage for
 * each attachment kind. The sender name is refreshed when an asynchronous contact lookup returns,
 * but only if the holder still shows the same event.
 */
package app.chat.reply;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;

import app.contacts.ContactCallback;
import app.contacts.ContactRepositoryRef;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;

import unique.packagename.events.data.EventData;
import unique.packagename.util.imageloader.AppImageLoader;

public class ReplayEntry {
    public EntryHost owner;
    /**
     * Applies to the next bind only, since bind resets it to false; a caller must set it before
     * every bind that should show the cancel button.
     */
    public boolean cancellable = false;

    public ContactRepositoryRef contactLoader = StringUtil.provider;

    public View createView(LayoutInflater inflater, ViewGroup parent) {
        // With a non-null parent, this two-argument inflate attaches the layout to parent and
        // returns parent, so the holder is tagged on parent.
        View view = inflater.inflate(R.layout.messages_replay, parent);
        ViewHolder holder = new ViewHolder();
        holder.lineView = view.findViewById(R.id.line);
        holder.nameView = (TextView) view.findViewById(R.id.name);
        holder.bodyView = (TextView) view.findViewById(R.id.body);
        holder.imageView = (ImageView) view.findViewById(R.id.image);
        holder.cancelView = (ImageView) view.findViewById(R.id.button_cancel);
        holder.imageLoader = AppImageLoader.getInstance();

        view.setTag(holder);
        return view;
    }

    public void hideImage(ViewHolder holder) {
        holder.imageView.setVisibility(View.GONE);
    }

    public void bindSender(ViewHolder holder) {

        EventData eventData = holder.eventData;
        // Outgoing events show the fixed "you" string. Incoming ones use the loaded contact's
        // name, falling back to the event's display name until a contact arrives.
        if (!eventData.isIncoming()) {
            holder.nameView.setText(R.string.message_replay_you);
        } else if (holder.contact != null)
            holder.nameView.setText(holder.contact.name);
        else {
            holder.nameView.setText(eventData.getDisplayName());
        }
    }

    public void bind(View view, EventData data) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.eventData = data;
        // Clears any contact left from the previous event so bindSender cannot show an old name.
        holder.contact = null;

        bindSender(holder);
        // load contact
        ((ContactsDao) contactLoader).loadContactAsync(holder.eventData, false, new SenderUpdateCallback(holder));
        bindText(holder);
        if (cancellable) {
            holder.cancelView.setVisibility(View.VISIBLE);
            // The listener calls cancelReply on owner, so owner must be set whenever cancellable
            // is true.
            holder.cancelView.setOnClickListener(new CancelClickListener(this));
        } else {
            holder.cancelView.setVisibility(View.GONE);
        }


        if (holder.eventData.isIncoming()) {
            holder.lineView.setBackgroundResource(R.drawable.line_replay_incoming);
        } else
            holder.lineView.setBackgroundResource(R.drawable.line_replay_outgoing);

        hideImage(holder);


        // reset for next use
        cancellable = false;

        view.setTag(holder);
    }

    public void bindText(ViewHolder holder) {
        holder.bodyView.setText(holder.eventData.getPreviewText());
    }

    public static class ViewHolder {
        public EventData eventData;
        public Contact contact;

        public View lineView;
        public TextView nameView;
        public TextView bodyView;
        public ImageView imageView;
        public ImageView cancelView;
        public AppImageLoader imageLoader;
    }

    public class SenderUpdateCallback implements ContactCallback {

        public final ViewHolder holder;
        private final EventData eventData;

        public SenderUpdateCallback(ViewHolder holder) {
            this.holder = holder;
            this.eventData = holder.eventData;
        }

        @Override
        public void onContactReady(Contact contact) {
            // The holder may have been rebound to another event while the lookup ran; the
            // reference comparison drops such a late result.
            if (holder.eventData != eventData) {
                return;
            }
            holder.contact = contact;
            bindSender(holder);
        }
    }

    /** Owner of a cancellable preview; told when its cancel button is tapped. */
    public interface EntryHost {
        void cancelReply();
    }
}
