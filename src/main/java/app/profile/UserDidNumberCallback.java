/*
 * Receives DID events and forwards the progress and number-list ones to `UserDidNumberActivity` by
 * posting to its handler. As a result, the activity's views and `progressDialog` field are touched
 * only from the handler's thread, whatever thread raised the event. The remaining events are
 * accepted and produce no reaction.
 */
package app.profile;

import java.util.ArrayList;
import java.util.TreeMap;

import app.did.ui.AreaOffer;
import app.did.ui.DidEventListener;
import app.did.ui.DidOffer;
import app.did.ui.PhoneNumber;

import unique.packagename.features.profile.UserDidNumberActivity;

public class UserDidNumberCallback implements DidEventListener {

    public final UserDidNumberActivity activity;

    public UserDidNumberCallback(UserDidNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void showProgress() {
        // Shows only when no dialog is visible once the handler runs, so repeated starts do not stack dialogs.
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.progressDialog == null
                        || !activity.progressDialog.isShowing()) {
                    // Calls `run` directly instead of posting again, because this code is already
                    // executing on the handler's thread.
                    new ShowProgressRunnable(activity).run();
                }
            }
        });
    }

    @Override
    public void onNumbersLoaded(final ArrayList<PhoneNumber> phonemuberList) {
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                // The list parameter is final so that the posted Runnable can capture it for the
                // activity's static handler.
                UserDidNumberActivity.onNumbersLoaded(activity, phonemuberList);
            }
        });
    }

    @Override
    public void hideProgress() {
        // Posted to the same handler as `showProgress`, so a hide issued after a show is processed
        // after it in queue order.
        activity.handler.post(new DismissProgressRunnable(activity));
    }

    /**
     * Insufficient funds, communication and unknown errors, purchases, offers, areas and removals
     * all have empty handlers and change nothing on screen.
     */
    @Override
    public void onInsufficientFunds() {

    }

    @Override
    public void onCommunicationError() {

    }

    @Override
    public void onNumberBought(PhoneNumber number) {

    }

    @Override
    public void onOffersLoaded(TreeMap<String, DidOffer[]> offers) {

    }

    @Override
    public void onAreasLoaded(ArrayList<AreaOffer> areas) {

    }

    @Override
    public void onUnknownError() {

    }

    @Override
    public void onNumberRemoved(String number) {

    }
}
