/*
 * Checks the app version against the hello response and decides whether SIP registration goes
 * ahead. When the response parses as JSON with mv, cv and rn, the app version is compared first
 * with the mandatory version and then with the optional one. An older version sends message 0 or
 * 1, carrying rn, to the activity's handler instead of registering. Every other outcome, including
 * a null, short or unparsable response, registers SIP.
 */
package l.a.more;

import org.json.JSONObject;

import common.util.log.Logger;

import unique.packagename.VippieApplication;
import unique.packagename.tabs.TabsFragmentActivity;

public class HelloCheckTask implements Runnable {
    public final TabsFragmentActivity tabsActivity;

    public HelloCheckTask(TabsFragmentActivity tabsActivity) {
        this.tabsActivity = tabsActivity;
    }

    @Override
    public void run() {
        String helloResponse = TabsFragmentActivity.fetchHelloFrom(tabsActivity);
        final String version = VippieApplication.getVersionName();
        Logger.ErrorLogger.info("DialerTabsFragmentActivity: response from Hello: " + helloResponse + " version is: " + version);

        if (helloResponse != null) {
            // A response of three characters or fewer is treated as carrying no version data and
            // goes straight to registration.
            if (helloResponse.length() > 3) {
                try {
                    JSONObject json = new JSONObject(helloResponse);
                    String mv = json.getString("mv");
                    String cv = json.getString("cv");
                    String rn = json.getString("rn");
                    // Each version string is split on dots into components, so "2.10.1" becomes
                    // ["2","10","1"] before it is passed to isOlderVersion.
                    String[] current = version.split("\\.");
                    String[] mandatory = mv.split("\\.");
                    String[] optional = cv.split("\\.");

                    // SIP is paused before the comparison; with no update due, SIP registers.
                    VippieApplication.setSipPaused(true);

                    // message 0: mandatory update, message 1: optional update
                    if (tabsActivity.isOlderVersion(current, mandatory)) {
                        // obtainMessage puts rn in the message's obj field for the handler.
                        tabsActivity.messageHandler.sendMessage(tabsActivity.messageHandler.obtainMessage(0, rn));
                    } else if (tabsActivity.isOlderVersion(current, optional)) {
                        tabsActivity.messageHandler.sendMessage(tabsActivity.messageHandler.obtainMessage(1, rn));
                    } else {
                        VippieApplication.registerSip();
                    }
                } catch (Exception e) {
                    // A missing key makes getString throw JSONException, which lands here. SIP is
                    // then paused and registered, as in the no-update branch.
                    Logger.ErrorLogger.error( "DialerActivity problem parsing version response, conditionaly register", e);
                    //On error just register anyway
                    VippieApplication.setSipPaused(true);
                    VippieApplication.registerSip();
                }
            } else {
                // Unlike the parsed paths, this branch and the null branch below register without
                // setting the paused flag.
                VippieApplication.registerSip();
            }
        } else {
            Logger.ErrorLogger.warn("DialerTabsFragmentActivity: can't do hello check repsonse is " + helloResponse);
            VippieApplication.registerSip();
        }
    }
}
