/*
 * Shows the blocked numbers read from the server in a list, and a tap on one unblocks it. onCreate
 * builds the adapter and starts loadBlocked. loadBlocked and unblock each run their HTTP request
 * on a new thread and post results back through runOnUiThread, so the adapter is only changed on
 * the main thread. parseNumbers turns the response text into the list's strings. An unblock
 * removes its row only after the server reports success, and a toast reports the outcome either
 * way.
 */
package unique.packagename.block;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.netlive.pbx.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.http.request.BlockHttpAction;
import app.ui.BaseActivity;
import app.util.AppUtils;
import sync.CommandRegistry;
import sync.SiplinkCommandHandler;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * The numbers the user has blocked, as the server keeps them; tapping one unblocks it. Every
 * context menu selection is reported as handled, so none is passed on to other handlers.
 */
public class BlockListActivity extends BaseActivity {
    /**
     * Starts empty in onCreate and holds the numbers shown; loadBlocked replaces its contents and
     * unblock removes single entries.
     */
    public ArrayAdapter<String> blockedContacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_list_activity);

        ListView listView = (ListView) findViewById(R.id.list);
        invalidateOptionsMenu();
        blockedContacts = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        // The empty view shows while the adapter has no rows, including before the first load
        // finishes.
        listView.setEmptyView(findViewById(R.id.empty_list));
        listView.setAdapter(blockedContacts);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap unblocks the number.
                unblock(blockedContacts.getItem(position));
            }
        });
        // Runs after the adapter is attached, since its result is written straight into
        // blockedContacts.
        loadBlocked();
    }

    /** Reads the server's block list (getBlock) off the main thread and shows its numbers. */
    public final void loadBlocked() {
        // Each call starts its own thread, so overlapping loads may finish in either order and the
        // last one posted decides what is shown.
        new Thread(new Runnable() {
            public void run() {
                HttpActionResponse response = AppUtils.executeHttpAction(BlockListActivity.this,
                        new IHttpAction[]{new BlockHttpAction(false, null)});
                // On any status other than OK the list keeps what it showed and no message
                // appears.
                if (response.getStatus() != HttpActionResponse.Status.OK) {
                    return;
                }
                final List<String> numbers = parseNumbers((String) response.getData());
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Clearing before adding replaces the whole list, so repeated loads do not
                        // duplicate rows.
                        blockedContacts.clear();
                        blockedContacts.addAll(numbers);
                    }
                });
            }
        }).start();
    }

    /** The list is a JSON array of numbers (or of objects with the number as "n"). */
    public static List<String> parseNumbers(String response) {
        List<String> numbers = new ArrayList<String>();
        try {
            // Malformed text throws here before any number is added, so the catch returns an empty
            // list.
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Objects give their "n" value and other entries their string form;
                // ["100",{"n":"200"},{"x":1},""] yields "100" and "200", since the missing "n" and
                // the empty string both come out empty and are skipped.
                String number = item != null ? item.optString("n") : array.optString(i);
                if (!TextUtils.isEmpty(number)) {
                    numbers.add(number);
                }
            }
        } catch (JSONException e) {
            Log.e("BlockListActivity", "cannot parse block list", e);
        }
        return numbers;
    }

    /** Removes the number from the server's list (delBlock), then clears the contact's flag. */
    public final void unblock(final String number) {
        new Thread(new Runnable() {
            public void run() {
                HttpActionResponse response = AppUtils.executeHttpAction(BlockListActivity.this,
                        new IHttpAction[]{new BlockHttpAction(false, number)});
                // Kept final so the UI runnable below can read the same outcome.
                final boolean ok = response.getStatus() == HttpActionResponse.Status.OK;
                // Only a successful server call clears the local flag, keeping it in step with the
                // server list.
                if (ok) {
                    ((SiplinkCommandHandler) CommandRegistry.handlersByCode.get(-1)).setBlocked(BlockListActivity.this, number, false);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (ok) {
                            // Removes the first entry equal to number, and the adapter refreshes
                            // the list view itself.
                            blockedContacts.remove(number);
                        }
                        Toast.makeText(BlockListActivity.this, ok ? R.string.block_list_unblocked : R.string.block_list_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.blocked_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen, but the item is still passed to the superclass, whose
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getActionBarTitle() {
        return getResources().getString(R.string.block_list_tittle);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }
}
