package registration.ui;

import app.util.AppUtils;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import unique.packagename.registration.WelcomeActivity;
import unique.packagename.registration.fragment.SingleActivityLogin;

public class WelcomeLoginClickListener implements View.OnClickListener {

    public final WelcomeActivity activity;

    public WelcomeLoginClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        String[] permissions = new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE};

        // The three contact and phone permissions are checked together, and login starts only when
        // that check passes. Otherwise the same array, a message and the number 10 go to the
        // second call.
        if (AppUtils.hasPermissions(activity, permissions)) {
            Intent intent = SingleActivityLogin.createIntent(activity);
            activity.startActivity(intent);
        } else {
            AppUtils.requestPermissionsWithRationale(activity, "We require Phone and Contact Permission.", 10, permissions);
        }
    }
}
