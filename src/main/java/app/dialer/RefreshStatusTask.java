/*
 * Posted task that makes the icon re-read the registration state.
 */
package app.dialer;

public class RefreshStatusTask implements Runnable {

    public final RegistrationStatusIcon icon;

    public RefreshStatusTask(RegistrationStatusIcon icon) {
        this.icon = icon;
    }

    @Override
    public void run() {
        this.icon.refreshStatus();
    }

}
