/*
 * Contact picker whose pick mode, taken from the arguments, sets the action-bar title and decides
 * what a tap does. In PICK_MULTIPLE_VIPPIE_NUMBER mode taps toggle ids in selectedContactIds and
 * notify a ForwardCallback host, and getSelectedContacts turns those ids into contacts. Other
 * modes pass taps to the base onItemClick. In pick mode ordinal 3, a typed query that passes the
 * phone-number check is also offered as a footer row, which QueryAsSipUriListener turns into a
 * selection.
 */
package app.contacts.list;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.loader.content.Loader;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import l.a.g0.forward.ForwardCallback;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import registration.ui.CountryLookup;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;

public class PickVippieContactsFragment extends BaseContactsFragment {

    /**
     * Only changed in PICK_MULTIPLE_VIPPIE_NUMBER mode; in that mode the base sets
     * CHOICE_MODE_MULTIPLE, so the list's checks and this set change together on each tap.
     */
    public Set<Long> selectedContactIds = new HashSet<>();

    /**
     * Non-null exactly while the typed-number footer is attached to the list.
     */
    public ContactRowView footerView;
    public static PickVippieContactsFragment newInstance(ContactsFilter filter, ContactPickMode mode, boolean isTypeChangeAllowed) {
        Bundle args = new Bundle();
        args.putInt("type", filter.ordinal());
        args.putInt("mode", mode.ordinal());
        args.putBoolean("isTypeChangeAllowed", isTypeChangeAllowed);
        PickVippieContactsFragment f = new PickVippieContactsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public ContactsListModel createPresenter() {
        return new ContactsListModel(getActivity(), false);
    }

    /**
     * Each call looks up every id again; the order follows HashSet iteration.
     */
    public List<Contact> getSelectedContacts() {
        List<Contact> ret = new ArrayList<>();
        for (Long id : this.selectedContactIds) {
            ret.add(((ContactsDao) StringUtil.provider).getContactById(id));
        }
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ContactsAdapter(getActivity(), presenter, pickMode, R.layout.contacts_list_row);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // cases are ContactPickMode ordinals
        switch (pickMode.ordinal()) {
            case 2:
                setActionBarTitleRes(R.string.vippie_share);
                break;
            case 6:
                setActionBarTitleRes(R.string.tell_who_invites_you);
                break;
            case 7:
                setActionBarTitleRes(R.string.more_tell_friends);
                break;
            default:
                setActionBarTitleRes(R.string.contacts_title);
                break;
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (pickMode != ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER) {
            super.onItemClick(parent, view, position, id);
            return;
        }
        // A second tap on the same contact removes it, so the set mirrors the row's toggled check.
        if (this.selectedContactIds.contains(Long.valueOf(id))) {
            this.selectedContactIds.remove(Long.valueOf(id));
        } else {
            this.selectedContactIds.add(Long.valueOf(id));
        }
        if (getActivity() instanceof ForwardCallback) {
            ((ForwardCallback) getActivity()).onComplete();
        }
    }

    /**
     * Shorthand for the ALL filter with filter changes allowed.
     */
    public static PickVippieContactsFragment newInstanceForMode(ContactPickMode mode) {
        return newInstance(ContactsFilter.ALL, mode, true);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // Restores checks after a requery, only in the multi-number mode, as rows may move when
        // the cursor changes.
        if (pickMode == ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER && !this.selectedContactIds.isEmpty()) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (this.selectedContactIds.contains(adapter.getItemId(i))) {
                    getListView().setItemChecked(i, true);
                }
            }
        }
    }

    @Override
    public void onQueryChanged(String query) {
        if (isAdded()) {
            this.presenter.query = TextUtils.isEmpty(query) ? null : query;
            getLoaderManager().restartLoader(1, null, this);
            // the typed-number footer is only offered for ContactPickMode ordinal 3
            if (pickMode.ordinal() != 3) {
                return;
            }
            // A query shorter than 3 characters, such as "12", always removes the footer; a longer
            // one keeps it only if CountryLookup.isValidPhoneNumber accepts it.
            if (query == null || query.length() < 3 || !CountryLookup.isValidPhoneNumber(query)) {
                if (footerView != null) {
                    getListView().removeFooterView(footerView);
                    footerView = null;
                }
            } else if (footerView == null) {
                footerView = new ContactRowView(getContext());
                footerView.setName(query);
                footerView.setOnClickListener(new QueryAsSipUriListener(this));
                getListView().addFooterView(footerView);
            } else {
                footerView.setName(query);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.contact_list_fragment;
    }
}
