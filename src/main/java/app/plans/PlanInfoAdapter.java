/*
 * List adapter that shows each string of a plan's item list as one text row. Recycled rows are
 * reused through a holder stored in the row's tag.
 */
package app.plans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.util.List;

public class PlanInfoAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public List<String> items;

    public PlanInfoAdapter(Context appContext, List<String> planItems) {
        this.items = planItems;
        inflater = LayoutInflater.from(appContext);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView;
        PlanInfoRowHolder holder;

        // A fresh row is inflated and its title view is looked up once. The holder is kept as the
        // tag, so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new PlanInfoRowHolder();
            rowView = inflater.inflate((R.layout.plan_info_list_row), null);
            holder.titleView = (TextView) rowView.findViewById(R.id.plan_info_entry_title);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            // Recycled rows must have come from this adapter, because the tag is cast to
            // PlanRowHolder without a check.
            holder = (PlanInfoRowHolder) rowView.getTag();
        }

        String item = items.get(position);
        holder.titleView.setText(item);

        return rowView;
    }

    public class PlanInfoRowHolder {
        public TextView titleView;
    }

}
