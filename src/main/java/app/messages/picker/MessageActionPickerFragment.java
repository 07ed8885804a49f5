/*
 * Shows message actions in a three-column grid. onCreateView takes the item list from the
 * "EXTRA_MENU_LIST" argument and pads it with EMPTY items until it fills whole rows. It then
 * passes the list to a MessageActionAdapter together with the current listener. A click on the
 * background asks the chat fragment to hide the menu.
 */
package app.messages.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netlive.pbx.R;

import java.util.ArrayList;

import app.chat.ui.BaseMessagesFragment;
import app.chat.ui.MessageActionHandler;
import unique.packagename.messages.picker.MessageActionPickerItem;
import unique.packagename.messages.picker.MessageActionPickerTypes;

public class MessageActionPickerFragment extends Fragment {

    /**
     * Copied into the adapter when the view is created, so it must be set before onCreateView to
     * reach item clicks.
     */
    public ActionPickerListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_action_picker_fragment, container, false);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.list);
        listView.setLayoutManager(layoutManager);
        listView.setHasFixedSize(false);

        // The padding below appends to this argument list itself.
        ArrayList<MessageActionPickerItem> menuItems = getArguments().getParcelableArrayList("EXTRA_MENU_LIST");
        // pad the last grid row with empty items
        int emptyRows = menuItems.size() % 3;
        if ( emptyRows > 0 ) {
            emptyRows = 3 - emptyRows;
        }
        while (emptyRows-- > 0) {
            menuItems.add(new MessageActionPickerItem(MessageActionPickerTypes.EMPTY));
        }

        MessageActionAdapter adapter = new MessageActionAdapter(menuItems);
        adapter.listener = listener;
        listView.setAdapter(adapter);

        view.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( listener != null) {
                    // The listener must be a MessageActionHandler, since it is cast to one to
                    // reach its chatFragment.
                    BaseMessagesFragment.invokeHideMenu(((MessageActionHandler)listener).chatFragment);
                }
            }
        });

        return view;
    }
}
