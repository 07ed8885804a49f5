/*
 * Plain holder that keeps a single Context reference in a mutable public field.
 */
package app.sipservice;

import android.content.Context;

public class ContextHolder {

    public Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }

}
