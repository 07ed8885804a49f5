/*
 * Builds an alert dialog titled with the mute label, with a custom view holding a list of mute
 * types and a checkbox, plus OK and Cancel buttons. Row taps and checkbox changes only update the
 * public fields; either button calls the listener and then dismisses. The listener reference is
 * dropped on cancel, dismiss and destroy, so after any of these no callback reaches the host.
 */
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.netlive.pbx.R;

/**
 * Shows the mute-type list and a checkbox. The choices are only stored in fields, and the button
 * callback receives just the button code; the listener reads selectedPosition and checked.
 */
public class ChatMuteDialogFragment extends DialogFragment {
    public MuteChoiceListener listener;
    public boolean checked = false;
    /**
     * -1 means no row has been tapped; otherwise it is an index into the mute_types array.
     */
    public int selectedPosition = -1;

    public interface MuteChoiceListener {
        /**
         * which is the DialogInterface button code, BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for
         * Cancel, and this value is all that tells the two buttons apart.
         */
        void onMuteChoice(int which);
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        this.listener = null;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.mute_chat_label);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (ChatMuteDialogFragment.this.listener != null) {
                    // The callback must run before dismiss, because dismissing triggers onDismiss,
                    // which clears the listener.
                    ChatMuteDialogFragment.this.listener.onMuteChoice(which);
                }
                ChatMuteDialogFragment.this.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (ChatMuteDialogFragment.this.listener != null) {
                    ChatMuteDialogFragment.this.listener.onMuteChoice(which);
                }
                ChatMuteDialogFragment.this.dismiss();
            }
        });
        View view = getActivity().getLayoutInflater().inflate(R.layout.mute_dialog, null);
        ListView radioListView = (ListView) view.findViewById(R.id.list_view);
        // Row positions follow the order of the mute_types string array, which is what
        // selectedPosition indexes.
        radioListView.setAdapter(new ArrayAdapter(getActivity(), R.layout.mute_diaog_list_row, getActivity().getResources().getStringArray(R.array.mute_types)));
        radioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ChatMuteDialogFragment.this.selectedPosition = position;
            }
        });
        ((CheckBox) view.findViewById(R.id.checkBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ChatMuteDialogFragment.this.checked = isChecked;
            }
        });
        // Sets the custom content view on the dialog parameters
        builder.setView(view);
        return builder.create();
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
