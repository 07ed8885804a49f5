/*
 * Binds a list of action picker items into RecyclerView cells that show each item type's name and
 * icon. Each bound cell gets a PickerItemClickListener that holds this adapter and the item, and
 * it reads listener at click time, so listener can be set or replaced after binding.
 */
package app.messages.picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netlive.pbx.R;

import java.util.List;

import unique.packagename.messages.picker.MessageActionPickerItem;

public class MessageActionAdapter extends RecyclerView.Adapter {

    public List<MessageActionPickerItem> items;
    /**
     * May stay null, in which case clicks are ignored.
     */
    public ActionPickerListener listener;

    public MessageActionAdapter(List<MessageActionPickerItem> menuItems) {
        items = menuItems;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Holders always come from onCreateViewHolder, so this cast holds.
        ActionViewHolder holder = (ActionViewHolder) viewHolder;
        MessageActionPickerItem item = items.get(position);
        // idName and idIcon are resource ids taken from the item's type.
        holder.nameView.setText(item.type.idName);
        holder.iconView.setImageResource(item.type.idIcon);
        // A new listener is attached on every bind, so a recycled cell reports its current item.
        holder.itemView.setOnClickListener(new PickerItemClickListener(this, item));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_action_picker_adapter, parent, false);
        return new ActionViewHolder(root);
    }

    public class ActionViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView iconView;
        /**
         * The same view as the superclass itemView, kept in a field of its own.
         */
        public View itemView;

        public ActionViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.name);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
        }
    }
}
