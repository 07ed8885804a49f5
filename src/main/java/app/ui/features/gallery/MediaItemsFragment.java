/*
 * Shows one folder's items in a grid and keeps an ordered selection capped at the picker's limit.
 * Each tap goes through toggle, which updates the selection and the done button, and the adapter
 * then redraws only the tapped cell's check mark. returnSelection turns the selection into uris,
 * sets them as the activity result and finishes the activity. mediaType, items and selected are
 * saved and restored through the instance state; because MediaItem compares by uri, the restored
 * selection still matches the restored items.
 */
package app.ui.features.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.VippieFragment;

import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The items of one media folder, shown over the picker's tabs. Taps select or deselect up to the
 * picker's getMaxItems(); "done" returns the selected uris as RESULT_OK with "multi_uris".
 */
public class MediaItemsFragment extends VippieFragment {

    public MediaGalleryFragment.MediaType mediaType;
    /**
     * Restored in onCreate only from saved state; while null, getItemCount reports an empty grid.
     */
    public List<MediaItem> items;
    /** Selected items, in the order they were picked. */
    public ArrayList<MediaItem> selected = new ArrayList<>();
    public Button doneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mediaType = MediaGalleryFragment.MediaType.values()[savedInstanceState.getInt("media_type", 0)];
            items = savedInstanceState.getParcelableArrayList("items");
            // The restored selection holds parcelled copies; contains and remove still find them,
            // since equals compares uris.
            selected = savedInstanceState.getParcelableArrayList("selected");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null type is saved as 0, so it restores as IMAGE.
        outState.putInt("media_type", mediaType == null ? 0 : mediaType.ordinal());
        outState.putParcelableArrayList("items", new ArrayList<>(items));
        outState.putParcelableArrayList("selected", selected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.media_items_fragment, container, false);
        RecyclerView recycler = v.findViewById(R.id.gallery_recycler);
        recycler.setLayoutManager(new GridLayoutManager(getActivity(), MediaGalleryFragment.COLUMNS));
        recycler.setAdapter(new ItemAdapter());
        doneButton = v.findViewById(R.id.gallery_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnSelection();
            }
        });
        // Sets the initial label and disabled state, which a restored selection may already
        // change.
        updateDoneButton();
        return v;
    }

    @Override
    public String getTitle(Context context) {
        // The title is the folder name of the first item, or null when there are no items.
        return items == null || items.isEmpty() ? null : items.get(0).bucketName;
    }

    public int getMaxItems() {
        // Falls back to 9 when the host is not a MediaPickerActivity or the fragment is detached.
        return getActivity() instanceof MediaPickerActivity ? ((MediaPickerActivity) getActivity()).getMaxItems() : 9;
    }

    /** Selects or deselects an item; past the limit a toast says how many may be picked. */
    public boolean toggle(MediaItem item) {
        // Removal is tried first, so tapping a selected item always deselects it, even at the
        // limit.
        if (selected.remove(item)) {
            updateDoneButton();
            return true;
        }
        // With a limit of 9 and 9 items selected, a tenth tap is refused and returns false,
        // leaving the cell unchanged.
        if (selected.size() >= getMaxItems()) {
            Toast.makeText(getActivity(), getString(R.string.gallery_max_items, getMaxItems()), Toast.LENGTH_SHORT).show();
            return false;
        }
        selected.add(item);
        updateDoneButton();
        return true;
    }

    public void updateDoneButton() {
        // doneButton is null until onCreateView has found it.
        if (doneButton != null) {
            doneButton.setEnabled(!selected.isEmpty());
            // The label is built from the count and the limit, e.g. 2 of 9.
            doneButton.setText(getString(R.string.gallery_done, selected.size(), getMaxItems()));
        }
    }

    public void returnSelection() {
        // The button is disabled when nothing is selected, but a direct call with no selection
        // also does nothing.
        if (selected.isEmpty()) {
            return;
        }
        // Uris keep the order in which the items were picked.
        ArrayList<Uri> uris = new ArrayList<>();
        for (MediaItem item : selected) {
            uris.add(item.uri);
        }
        Intent result = new Intent();
        result.putParcelableArrayListExtra("multi_uris", uris);
        // The result goes to whoever started the hosting activity; finishing closes the whole
        // picker.
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final View check;
        public final View videoMark;

        public ItemHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            check = view.findViewById(R.id.gallery_check_selection);
            videoMark = view.findViewById(R.id.video_play);
        }
    }

    public class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item, parent, false);
            int size = MediaGalleryFragment.cellSize(parent.getContext());
            root.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            return new ItemHolder(root);
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, int position) {
            final MediaItem item = items.get(position);
            AppImageLoader.getInstance().displayImage(item.uri.toString(), holder.image, AppImageLoader.thumbnailOptions);
            // Set on every bind, because a recycled cell keeps the check state of its previous
            // item.
            holder.check.setVisibility(selected.contains(item) ? View.VISIBLE : View.GONE);
            holder.videoMark.setVisibility(mediaType == MediaGalleryFragment.MediaType.VIDEO ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check mark is redrawn only when toggle succeeded; a refused tap leaves
                    // it as it was.
                    if (toggle(item)) {
                        holder.check.setVisibility(selected.contains(item) ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }
}
