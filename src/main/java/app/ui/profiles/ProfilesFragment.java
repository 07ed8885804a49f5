/*
 * Shows the stored profiles as a single choice list where the user adds names, deletes them
 * through a context menu and picks the active one. Adding and deleting write to ProfileStore at
 * once, while the checked choice is applied only when the view is destroyed, and only if it
 * differs from the stored active profile. onCreateView must run before onViewCreated and the click
 * handlers, since it creates profileStore and profileAdapter, which they use.
 */
package app.ui.profiles;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.Map;

import app.ui.VippieListFragment;

public class ProfilesFragment extends VippieListFragment {

	public View addButton;
	public EditText nameInput;
	public ProfileStore profileStore;
	public ArrayAdapter<String> profileAdapter;


	/**
	 * Fragments need a public no argument constructor so the system can recreate them.
	 */
	public ProfilesFragment() {
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.settings_profiles);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case 0:
				String profile;
				// The checked row is the profile to be activated on leaving, so it cannot be
				// removed.
				boolean currentSelected = getListView().getCheckedItemPosition() == info.position;
				if (currentSelected) {
					Toast.makeText(getActivity(), "Cannot remove currently selected profile", Toast.LENGTH_SHORT).show();
				} else {
					profile = profileAdapter.getItem(info.position);
					profileStore.removeProfile(getActivity(), profile);
					profileAdapter.remove(profile);
					int checkedPosition = getListView().getCheckedItemPosition();
					// Rows after the removed one shift up by one, e.g. deleting row 1 while row 3
					// is checked re-checks row 2, so the same profile stays selected.
					if (info.position < checkedPosition) getListView().setItemChecked(checkedPosition - 1, true);
				}

				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item id 0 is the one onContextItemSelected handles as delete.
		menu.add(0, 0, 0, R.string.menu_delete);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_activity, container, false);

		nameInput = (EditText) view.findViewById(R.id.profile_name);
		addButton = view.findViewById(R.id.profile_add);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String profile = ProfilesFragment.this.nameInput.getText().toString();
				// Empty names are ignored; a name already listed is stored again as inactive and
				// appears as a second row.
				if (!TextUtils.isEmpty(profile)) {
					ProfilesFragment.this.profileStore.addProfile(getActivity(), profile);
					ProfilesFragment.this.profileAdapter.add(profile);
					ProfilesFragment.this.nameInput.setText("");
				}
			}
		});

		profileStore = new ProfileStore();
		Map<String, ?> profiles = profileStore.getProfiles(getActivity());

		// Rows are a copy of the stored keys, in the map's iteration order.
		profileAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, new ArrayList<String>(profiles.keySet()));

		setListAdapter(profileAdapter);

		return view;
	}

	@Override
	public void onDestroyView() {
		String originalProfile = profileStore.getActiveProfile(getActivity());
		ArrayAdapter<String> adapter = profileAdapter;
		String selectedProfile = adapter.getItem(getListView().getCheckedItemPosition());

		// Applying the choice here means the settings store and codecs reload at most once per
		// visit, not on every tap.
		boolean profileChanged = !originalProfile.equals(selectedProfile);
		if (profileChanged) profileStore.setActiveProfile(getActivity(), selectedProfile);

		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.registerForContextMenu(getListView());

		// single choice mode
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// check active profile
		String activeProfile = profileStore.getActiveProfile(getActivity());
		// Checks the row of the stored active profile; this needs choice mode to be set first.
		getListView().setItemChecked(profileAdapter.getPosition(activeProfile), true);
	}




}
