/*
 * Detail screen for one plan: it reads the plan passed in the activity intent, sets up buy, extend
 * or cancel actions, and shows the plan's time left and item list. onCreateView binds the views
 * and creates two callbacks: fetchCallback refreshes items and time left, and actionCallback
 * handles purchase results. Both must exist before onViewCreated starts a fetch. Purchase actions
 * go through confirmPurchase, so a task runs only after the user confirms. Static helpers parse
 * the plan-detail JSON and are shared with the list screen's callbacks.
 */
package app.plans;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.util.ArrayList;

import app.ui.VippieListFragment;
import app.contacts.StringUtil;
import app.money.CurrencyFormatter;
import plan.task.BuyPlanTask;
import plan.task.CancelPlanTask;
import plan.task.GetPlanTask;
import plan.task.PlanCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.plans.Plan;

public class PlanInfoFragment extends VippieListFragment {

    /**
     * Set in onViewCreated from the intent's key_plan extra. Click handlers and callbacks read it
     * later, so it must be non-null before any click or response arrives.
     */
    public Plan plan;
    public TextView priceView;
    public TextView descriptionView;
    public LinearLayout descriptionLayout;
    public TextView timeLeftView;
    public TextView buyButton;
    public Context context;
    /**
     * Receives GetPlanTask results and refreshes items and time left. PurchaseCallback also reuses
     * it to refetch after a purchase.
     */
    public PlanCallback fetchCallback;
    /**
     * Receives buy, extend and cancel results from the tasks built in the click handlers.
     */
    public PlanCallback actionCallback;

    public RelativeLayout termsRow;

    @Override
    public String getTitle(Context context) {
        // Returns no title; onViewCreated sets the action bar title from the plan name instead.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.plan_info_activity, container, false);

        buyButton = (TextView) v.findViewById(R.id.plan_info_row_buy_click_receiver);
        priceView = (TextView) v.findViewById(R.id.plan_info_row_value);
        descriptionView = (TextView) v.findViewById(R.id.plan_info_destrtipction);
        descriptionLayout = (LinearLayout) v.findViewById(R.id.plan_info_row_layout_value_destrtiption);
        timeLeftView = (TextView) v.findViewById(R.id.plan_info_time_left);
        termsRow = (RelativeLayout) v.findViewById(R.id.plan_terms_row);

        // Stored before bindBuyClick and the callbacks are created, so later tasks and dialogs
        // have the hosting activity as context.
        context = getActivity();
        bindBuyClick();
        fetchCallback = new PlanTimesCallback(this);
        actionCallback = new PurchaseCallback(this);
        termsRow.setOnClickListener(new TermsClickListener(this));
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Throws if the activity was started without extras; the plans list screen puts the plan
        // under this key.
        plan = getActivity().getIntent().getExtras().getParcelable("key_plan");
        setActionBarTitle(plan.name);
        // Active plans get state-dependent buttons and a time-left line. Inactive plans show
        // description and price with a buy button and no time left.
        if (plan.active) {
            updatePlanState();
        } else
        // just for inactive plan
        {
            buyButton.setVisibility(View.VISIBLE);
            descriptionLayout.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(plan.description);
            timeLeftView.setVisibility(View.GONE);
            priceView.setText(CurrencyFormatter.formatAmount(plan.price));
        }

        // Items already cached on the plan are shown directly; otherwise they are fetched and
        // fetchCallback fills the list.
        if (plan.items == null)
            new GetPlanTask(fetchCallback, plan.id).execute();
        else
            showPlanItems(plan.items);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Picks the button from two flags: purchased and not extendable gives a red cancel button,
     * purchased and extendable gives extend, and anything else gives buy. In every case the
     * description is then hidden and time left is shown.
     */
    public final void updatePlanState() {
        if (plan.purchased && !plan.extendable) {
            buyButton.setText(R.string.plan_info_cancel);
            buyButton.setBackgroundResource(R.color.red);
            buyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // CancelPlanTask is assigned to a BuyPlanTask variable, so it goes through the
                    // same confirmation path and reports to actionCallback.
                    final BuyPlanTask task = new CancelPlanTask(actionCallback, plan.id, context);
                    confirmPurchase(task);
                }
            });

        } else {

            if (plan.extendable && plan.purchased) {
                buyButton.setText(R.string.plan_info_extend);
            } else {
                buyButton.setText(R.string.plan_info_buy);
            }

            buyButton.setBackgroundResource(R.color.vippie_green);
            bindBuyClick();
            // Price text is set only on the buy or extend path; the cancel path leaves whatever
            // text the view already had.
            priceView.setText(CurrencyFormatter.formatAmount(plan.price));
        }
        descriptionLayout.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        timeLeftView.setVisibility(View.VISIBLE);
        updateTimeLeft();
    }

    public final void launchTermsPage() {
        Intent intent = new Intent(context, SimpleWebView.class);
        SimpleWebView.putUri(intent, "https://terms.example/");
        intent.putExtra("extra_zooming", true);
        startActivity(intent);
    }

    public final void bindBuyClick() {
        buyButton.setOnClickListener(new BuyClickListener(this));
    }

    /**
     * Shows empty text when no time left is known yet. Otherwise it fills the plan_time_left
     * format with timeLeft and then expiration, in that order.
     */
    public final void updateTimeLeft() {
        if (plan.timeLeft == null)
            timeLeftView.setText("");
        else {
            String format = context.getString(R.string.plan_time_left);
            timeLeftView.setText(String.format(format, plan.timeLeft, plan.expiration));
        }
    }

    /**
     * Creates and sets a new adapter on each call, so a refetch rebuilds the whole item list.
     */
    public final void showPlanItems(ArrayList<String> planItems) {
        PlanInfoAdapter adapter = new PlanInfoAdapter(context, planItems);
        setListAdapter(adapter);
    }

    /**
     * The task runs only from the Confirm button; Cancel just dismisses the dialog and leaves the
     * task unexecuted.
     */
    public final void confirmPurchase(final BuyPlanTask task) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Please confirm");
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                task.execute();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();

    }

    public final void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    // Builds the time-left text from the first entry's amount and its units
    public static String formatTimeLeft(Context context, JSONArray timesArray) throws JSONException {
        // Only the first entry is read; an empty array returns an empty string rather than null.
        String timeLeft = "";
        if (timesArray.length() > 0) {
            JSONObject obj = (JSONObject) timesArray.get(0);
            int amount = obj.getInt("as");
            String unitType = obj.getString("ut");
            String finalType = obj.getString("ft");
            // subMinute is decided from the raw amount before any conversion: it is true when ut
            // is "ss" and as is below 60 but not 0.
            boolean subMinute = unitType.equals("ss") && amount < 60 && amount != 0;
            // If ft is "ss" and ut differs, the amount is multiplied by 60; any other differing ft
            // divides by 60 with integer truncation. When the units are equal, the amount is kept
            // unless StringUtil.isEmptyString reports ft empty, in which case it is also divided
            // by 60.
            if (!finalType.equals(unitType)) {
                if (finalType.equals("ss")) {
                    amount = amount * 60;
                } else {
                    amount = amount / 60;
                }
            } else if (StringUtil.isEmptyString(finalType)) {
                amount = amount / 60;
            }
            // Example: as 45, ut "ss" and another non-empty ft make subMinute true and 45/60 = 0,
            // giving "< 1 " plus plan_min. as 90 gives "1 " plus plan_min. ft "ss" with a
            // different ut and as 2 gives "120 " plus plan_sec.
            if (finalType.equals("ss")) {
                timeLeft = amount + " " + context.getString(R.string.plan_sec);
            } else {
                if (subMinute) {
                    timeLeft = "< " + (amount + 1) + " " + context.getString(R.string.plan_min);
                } else {
                    timeLeft = amount + " " + context.getString(R.string.plan_min);
                }
            }
        }
        return timeLeft;
    }

    /**
     * Collects each element's n string in order. A missing n or a non-object element throws
     * JSONException, and no list is returned.
     */
    public static ArrayList<String> parseItems(JSONArray planItemsArray) throws JSONException {
        ArrayList<String> planItems = new ArrayList<>();
        for (int i = 0; i < planItemsArray.length(); i++) {
            JSONObject itemObj = planItemsArray.getJSONObject(i);
            planItems.add(itemObj.getString("n"));
        }
        return planItems;
    }

    /**
     * Static entry points that the click listeners and callbacks use to reach the instance
     * methods.
     */
    public static void openTerms(PlanInfoFragment fragment) {
        fragment.launchTermsPage();
    }

    public static void showMessage(PlanInfoFragment fragment, String message) {
        fragment.showAlert(message);
    }

}
