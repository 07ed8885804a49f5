package app.chat.options;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertController;
import androidx.fragment.app.DialogFragment;

import com.netlive.pbx.R;

import unique.packagename.widget.PolicyOptionsChatFragment.ChatOptionsCallback;

/**
 * Shows the mute-type list and a checkbox. The choices are only stored in fields, and the button
 * callback receives just the button code.
 */
public class ChatMuteDialogFragment extends DialogFragment {
    public MuteChoiceListener listener;
    public boolean checked = false;
    /**
     * Stays -1 until a row is tapped.
     */
    public int selectedPosition = -1;

    public interface MuteChoiceListener {
    }

    /**
     * The listener is cleared on cancel, dismiss and destroy, so it must be set again each time
     * the dialog is shown.
     */
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        this.listener = null;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        a.b.k.l_2.a_2 builder = new a.b.k.l_2.a_2(getActivity());
        builder.a(R.string.mute_chat_label);
        builder.b(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The listener is cast to ChatOptionsCallback, so any listener assigned must
                // implement it or this throws ClassCastException.
                if (ChatMuteDialogFragment.this.listener != null) {
                    ((ChatOptionsCallback) ChatMuteDialogFragment.this.listener).onMuteDialogButtonClick(which);
                }
                // dismiss runs after the callback because onDismiss nulls the listener.
                ChatMuteDialogFragment.this.dismiss();
            }
        });
        builder.a(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (ChatMuteDialogFragment.this.listener != null) {
                    ((ChatOptionsCallback) ChatMuteDialogFragment.this.listener).onMuteDialogButtonClick(which);
                }
                ChatMuteDialogFragment.this.dismiss();
            }
        });
        View view = getActivity().getLayoutInflater().inflate(R.layout.mute_dialog, null);
        ListView radioListView = (ListView) view.findViewById(R.id.list_view);
        radioListView.setAdapter(new ArrayAdapter(getActivity(), R.layout.mute_diaog_list_row, getActivity().getResources().getStringArray(R.array.mute_types)));
        radioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Nothing is reported here. The caller reads selectedPosition when a button is
                // pressed.
                ChatMuteDialogFragment.this.selectedPosition = position;
            }
        });
        ((CheckBox) view.findViewById(R.id.checkBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ChatMuteDialogFragment.this.checked = isChecked;
            }
        });
        // Sets the custom content view on the dialog parameters
        AlertController.b_2 p = builder.a_5;
        p.z = view;
        p.y = 0;
        p.E = false;
        return builder.a();
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        this.listener = null;
    }

    public void onDestroy() {
        super.onDestroy();
        this.listener = null;
    }
}
