/*
 * Posted task that sets the status icon to the not-registered state when it runs.
 */
package app.dialer;

import com.netlive.pbx.R;

public class NotRegisteredTask  implements Runnable{

    public final RegistrationStatusIcon icon;

    public NotRegisteredTask(RegistrationStatusIcon icon) {
        this.icon = icon;
    }

    @Override
    public void run() {
        icon.setStatusIcon(R.string.account_not_registered);
    }
}
