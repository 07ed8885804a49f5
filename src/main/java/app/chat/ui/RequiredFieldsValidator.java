/*
 * Keeps a target view enabled only while every registered EditText holds non-blank text.
 * FieldWatcher is the shared watcher to attach to each field, and every text change re-runs
 * updateEnabledState. That method scans the fields set, which is copy-on-write, so iterating it
 * does not fail if fields are added or removed during the scan.
 */
package app.chat.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RequiredFieldsValidator {

    public View target;
    public final TextWatcher watcher = new FieldWatcher();
    public final Set<EditText> fields = new CopyOnWriteArraySet<EditText>();

    public RequiredFieldsValidator(View target) {
        this.target = target;
    }

    // Enables the target only when no field is blank.
    public final void updateEnabledState(){
        // With no fields registered, the flag stays false and the target is enabled.
        boolean empty = false;
        for (EditText field : fields){
            // Trimming makes a field of only spaces count as blank, and the loop stops at the
            // first blank field.
            if (field.getText().toString().trim().equals("")){
                empty = true;
                break;
            }
        }

        if (!empty){
            target.setEnabled(true);
        } else {
            target.setEnabled(false);
        }
    }

    public class FieldWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Any edit in any watched field re-checks every field, not just the edited one.
            updateEnabledState();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

}
