/*
 * Builds a contact badge from two optional arguments, a contact lookup key and a SIP URI, and
 * resolves them into a contact and a number to act on. The lookup key wins over the URI when both
 * are present. With no contact provider set, only the URI is known. onClick reads the resolved
 * contact and uri fields, and the buttons' visibility depends on them, so a button only shows when
 * its action has the data it needs.
 */
package app.core.contacts.badge;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.netlive.pbx.R;

import app.contacts.StringUtil;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Quick view of a contact or a number in a dialog-style activity: avatar and name, with call,
 * video call, chat and details actions. Each action closes the dialog.
 */
public class ContactBadgeFragment extends Fragment implements View.OnClickListener {

    /**
     * Stays null when nothing matched or when StringUtil.provider is null.
     */
    public Contact contact;
    /**
     * Taken from EXTRA_URI, else from the contact's phones; may stay null.
     */
    public SipUri uri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_badge, container, false);
        // Missing arguments act as an empty bundle, so both lookups yield null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String lookupKey = args.getString("EXTRA_CONTACT_LOOKUP_KEY");
        SipFormattedUri formattedUri = args.getParcelable("EXTRA_URI");
        uri = formattedUri;
        if (StringUtil.provider != null) {
            if (!TextUtils.isEmpty(lookupKey)) {
                contact = StringUtil.provider.getContactByLookupKey(lookupKey);
            } else if (formattedUri != null) {
                contact = StringUtil.provider.getContactForUri(formattedUri);
            }
        }
        if (uri == null && contact != null) {
            // The default phone comes first; the first phone is the fallback when there is no
            // default.
            uri = contact.getDefaultPhone() != null ? contact.getDefaultPhone() : contact.getFirstPhone();
        }

        // The name falls back from the contact name to the URI's display name, then its user part,
        // and to "" when there is no uri.
        String name = contact != null ? contact.name
                : uri == null ? "" : !TextUtils.isEmpty(uri.displayName) ? uri.displayName : uri.getUser();
        ((TextView) view.findViewById(R.id.badge_name)).setText(name);
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar_image);
        AppImageLoader.getInstance().displayPhoto(contact != null ? contact.organization : null, avatar, name, false);

        View call = view.findViewById(R.id.badge_call);
        View video = view.findViewById(R.id.badge_video);
        View chat = view.findViewById(R.id.badge_chat);
        View info = view.findViewById(R.id.badge_info);
        call.setOnClickListener(this);
        video.setOnClickListener(this);
        chat.setOnClickListener(this);
        info.setOnClickListener(this);
        // A phone-network number has no video call; details need a stored contact.
        call.setVisibility(uri != null ? View.VISIBLE : View.GONE);
        chat.setVisibility(uri != null ? View.VISIBLE : View.GONE);
        video.setVisibility(uri != null && !uri.external ? View.VISIBLE : View.GONE);
        info.setVisibility(contact != null && contact.id >= 0 ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.badge_call || id == R.id.badge_video) {
            // Call and video share one path, and the boolean chooses video; both buttons show only
            // when uri is non-null, so uri can be dereferenced.
            CallActivity.startCallActivity(getActivity(), uri.toFormattedUri(), contact, id == R.id.badge_video);
        } else if (id == R.id.badge_chat) {
            startActivity(MessagesFragmentActivity.createIntent(getActivity(), uri, contact));
        } else if (id == R.id.badge_info) {
            startActivity(ContactInfoActivity.createIntent(getActivity(), contact));
        }
        // Reached after any click, including an id not matched above, so the dialog always closes.
        getActivity().finish();
    }
}
