/*
 * Provides an editable title field for one map marker, plus a clear button, and hands itself to
 * the DeleteMarkerClickListener and MarkerTitleWatcher it attaches to those views. setMarker loads
 * the marker's title into the field and needs onCreateView to have run first, since it uses
 * editText. Showing the fragment raises the keyboard and hiding it dismisses the keyboard.
 */
package unique.packagename.features.geolocation;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;
import com.netlive.pbx.R;

import app.map.places.DeleteMarkerClickListener;
import app.map.places.MarkerTitleWatcher;
import app.contacts.StringUtil;

public class EditMarkerTitleFragment extends Fragment {
    public EditText editText;
    public ImageButton clearButton;
    public Marker marker;
    public Fragment fragment;

    public final void refreshInfoWindow(Marker marker) {
        // Hiding and then showing again forces an open info window to redraw with the current
        // title; a closed window stays closed.
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            marker.showInfoWindow();
        }
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
        if (marker != null) {
            // A title that StringUtil counts as empty becomes empty text; the field is cleared
            // first so the previous marker's title does not stay in it.
            String title = StringUtil.isEmptyString(marker.getTitle()) ? "" : marker.getTitle();
            editText.setText("");
            editText.append(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = this;
        View view = inflater.inflate(R.layout.map_edittitle_fragment, container, false);
        editText =  view.findViewById(R.id.map_edittitle_edit);
        clearButton =  view.findViewById(R.id.map_edittitle_delete);
        clearButton.setOnClickListener(new DeleteMarkerClickListener(this));
        editText.addTextChangedListener(new MarkerTitleWatcher(this));
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showKeyboard();
        } else {
            // Uses the edit field's window token, so the keyboard opened by showKeyboard is the
            // one dismissed.
            InputMethodManager input = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public String getMarkerTitle() {
        // Returns "" only when no marker is set; a marker whose own title is null still yields
        // null.
        return marker == null ? "" : marker.getTitle();
    }

    public void showKeyboard() {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is explicitly hidden, which onHiddenChanged
        // does when the fragment is hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

    }
}
