/*
 * Lets the user check several contacts and return them together. onCreate drops the ids passed in
 * the host intent's "contacts" extra and builds an adapter with multiple-choice rows. Row taps
 * keep selectedContactIds in step with each row's checked state, and the checks are restored after
 * every load. The invite button turns the ids into Contact objects and hands them to a
 * ContactsPickedListener host, or returns them as a parcelable list result.
 */
package app.contacts.list;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;

import androidx.loader.content.Loader;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;

public class PickMultipleContactsFragment extends BaseContactsFragment {

    public interface ContactsPickedListener {
        void onContactsPicked(ArrayList<Contact> contacts);
    }

    /**
     * Survives requeries while searching, but this fragment does not write it to saved state.
     */
    public Set<Long> selectedContactIds = new HashSet<>();

    /**
     * No isTypeChangeAllowed key is stored, so the base reads true; onCreateView hides the bottom
     * bar anyway.
     */
    public static PickMultipleContactsFragment newInstance(ContactsFilter f, ContactPickMode mode) {
        Bundle args = new Bundle();
        args.putInt("type", f.ordinal());
        args.putInt("mode", mode.ordinal());
        PickMultipleContactsFragment ret = new PickMultipleContactsFragment();
        ret.setArguments(args);
        return ret;
    }

    @Override
    public ContactsListModel createPresenter() {
        return new ContactsListModel(getActivity(), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.hasExtra("contacts")) {
            // The excluded ids are stored on the presenter before the adapter is built from that
            // same presenter.
            presenter.excludedIds = intent.getStringArrayExtra("contacts");
        }
        adapter = new ContactsAdapter(getActivity(), presenter, pickMode, R.layout.contacts_multiple_choice_row);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.bottom_bar).setVisibility(View.GONE);
        view.findViewById(R.id.contacts_invite_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each id is looked up separately; the order follows HashSet iteration, not the
                // order of taps.
                ArrayList<Contact> contacts = new ArrayList<>(selectedContactIds.size());
                for (Long id : selectedContactIds) {
                    contacts.add(((ContactsDao) StringUtil.provider).getContactById(id));
                }
                new StringBuilder("selected contacts:").append(contacts).toString();
                if (getActivity() instanceof ContactsPickedListener) {
                    ((ContactsPickedListener) getActivity()).onContactsPicked(contacts);
                    return;
                }
                Intent data = new Intent();
                data.putParcelableArrayListExtra("key_multiple_contacts_picked", contacts);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
        setActionBarTitleRes(R.string.contacts_invite_title);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In a choice mode, the ListView updates a row's checked state before calling this
        // listener, so isChecked already reports the new state; rows that are not Checkable are
        // ignored.
        if (view instanceof Checkable) {
            if (((Checkable) view).isChecked()) {
                this.selectedContactIds.add(Long.valueOf(id));
            } else {
                this.selectedContactIds.remove(Long.valueOf(id));
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // After the base swaps in the new cursor, rows whose ids are still selected are checked
        // again; for example, if contact 42 moves to position 3 after a query, setItemChecked(3,
        // true) runs. No row is unchecked here.
        super.onLoadFinished(loader, data);
        if (!this.selectedContactIds.isEmpty()) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (this.selectedContactIds.contains(Long.valueOf(adapter.getItemId(i)))) {
                    getListView().setItemChecked(i, true);
                }
            }
        }
    }

    @Override
    public void onQueryChanged(String query) {
        // An empty query is stored as null, and only the list loader is restarted; the call is
        // ignored while the fragment is detached.
        if (isAdded()) {
            this.presenter.query = TextUtils.isEmpty(query) ? null : query;
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.contact_multiple_choice_fragment;
    }
}
