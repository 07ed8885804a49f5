package unique.packagename.block;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.netlive.pbx.R;

import app.ui.BaseActivity;
import app.list.EmptyListAdapter;

/**
 * Every context menu selection is reported as handled, so none is passed on to other handlers.
 */
public class BlockListActivity extends BaseActivity {
    public EmptyListAdapter blockedContacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_list_activity);

        ListView listView = (ListView) findViewById(R.id.list);
        invalidateOptionsMenu();
        listView.setAdapter(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EmptyListAdapter adapter = blockedContacts;
                // Item clicks are not handled and end in a NullPointerException.
                throw null;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.blocked_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen, and the item is still passed to super afterwards.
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
