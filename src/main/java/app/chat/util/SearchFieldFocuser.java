package app.chat.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Posted after the search action mode opens: focuses the search field and shows the keyboard.
 */
public class SearchFieldFocuser implements Runnable {
    public final EditText field;

    public SearchFieldFocuser(EditText field) {
        this.field = field;
    }

    @Override
    public void run() {
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
