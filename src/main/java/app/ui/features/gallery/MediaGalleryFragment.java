/*
 * Lists the device's media folders for one media type as a grid. onCreateView queries the media
 * store through loadFolders, which groups the rows by bucket name into an insertion-ordered map,
 * and FolderAdapter copies that map into a list to bind the cells. Each cell shows the folder's
 * name, its count and its first (newest) item as thumbnail, and a tap hands the folder's item list
 * to the hosting MediaPickerActivity. The media type survives recreation through the saved state
 * under "media_type".
 */
package app.ui.features.gallery;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui.VippieFragment;

import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * One tab of the media picker: the device's folders holding images (or videos), newest first, each
 * with its newest item as cover and its count. A tap opens the folder's items in the picker.
 */
public class MediaGalleryFragment extends VippieFragment {

    public enum MediaType {
        IMAGE, VIDEO
    }

    public static final int COLUMNS = 3;

    /**
     * Read by onCreateView, getTitle and the folder taps; restored in onCreate from the saved
     * ordinal.
     */
    public MediaType mediaType = MediaType.IMAGE;
    /** Folder name → its items, in the order the folders' newest items come. */
    public LinkedHashMap<String, List<MediaItem>> folders = new LinkedHashMap<>();

    public static MediaGalleryFragment newInstance() {
        return new MediaGalleryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Stored as the enum ordinal, so reordering MediaType changes what a saved state
            // restores; a missing key gives 0, which is IMAGE.
            mediaType = MediaType.values()[savedInstanceState.getInt("media_type", 0)];
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("media_type", mediaType.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.media_gallery_fragment, container, false);
        RecyclerView recycler = v.findViewById(R.id.gallery_recycler);
        TextView message = v.findViewById(R.id.gallery_message);
        recycler.setLayoutManager(new GridLayoutManager(getActivity(), COLUMNS));

        // The query runs synchronously each time the view is created, replacing the previous map.
        folders = loadFolders(getActivity(), mediaType);
        if (folders.isEmpty()) {
            message.setText(mediaType == MediaType.VIDEO ? R.string.gallery_no_videos : R.string.gallery_no_images);
            message.setVisibility(View.VISIBLE);
        } else {
            message.setVisibility(View.GONE);
        }
        // Created only after folders is assigned, because FolderAdapter copies folders' entries in
        // its field initializer; built earlier, it would show the old map.
        recycler.setAdapter(new FolderAdapter());
        return v;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(mediaType == MediaType.VIDEO ? R.string.tab_video : R.string.tab_images);
    }

    /** Groups the media store's images or videos by folder, newest first. */
    public static LinkedHashMap<String, List<MediaItem>> loadFolders(Context context, MediaType type) {
        Uri base = type == MediaType.VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The loop reads columns by position, so this order must stay: 0 is the id, 1 the bucket
        // name, 2 the date added.
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED};
        LinkedHashMap<String, List<MediaItem>> result = new LinkedHashMap<>();
        // Rows come newest first, so each folder's list starts with its newest item and the map
        // orders folders by their newest item. Example: Camera at 30, Screenshots at 20, Camera at
        // 10 gives {Camera: [30, 10], Screenshots: [20]}.
        Cursor cursor = context.getContentResolver().query(base, projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor == null) {
            // No cursor yields an empty map, so the caller shows the empty message.
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                String bucket = cursor.getString(1);
                // Items with no bucket name are grouped under the key "".
                if (bucket == null) {
                    bucket = "";
                }
                List<MediaItem> items = result.get(bucket);
                if (items == null) {
                    items = new ArrayList<>();
                    result.put(bucket, items);
                }
                // The item's uri is the base content uri with the row id appended.
                items.add(new MediaItem(ContentUris.withAppendedId(base, cursor.getLong(0)), bucket, cursor.getLong(2)));
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            cursor.close();
        }
        return result;
    }

    /** Square cells, COLUMNS across the screen. */
    public static int cellSize(Context context) {
        // Integer division drops the remainder: 1080 px gives 360, and 1081 px also gives 360.
        return context.getResources().getDisplayMetrics().widthPixels / COLUMNS;
    }

    public static class FolderHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView name;
        public final TextView count;

        public FolderHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            count = view.findViewById(R.id.count);
        }
    }

    public class FolderAdapter extends RecyclerView.Adapter<FolderHolder> {
        /**
         * A snapshot of the map at construction; later changes to folders are not seen by this
         * adapter.
         */
        public final List<Map.Entry<String, List<MediaItem>>> entries = new ArrayList<>(folders.entrySet());

        @Override
        public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_gallery_folder_item, parent, false);
            int size = cellSize(parent.getContext());
            root.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            return new FolderHolder(root);
        }

        @Override
        public void onBindViewHolder(FolderHolder holder, int position) {
            final Map.Entry<String, List<MediaItem>> folder = entries.get(position);
            holder.name.setText(folder.getKey());
            holder.count.setText(String.valueOf(folder.getValue().size()));
            // get(0) cannot fail, because loadFolders creates a folder's list only when adding an
            // item to it.
            AppImageLoader.getInstance().displayImage(folder.getValue().get(0).uri.toString(), holder.image,
                    AppImageLoader.thumbnailOptions);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap does nothing when the host is not a MediaPickerActivity, or when the
                    // fragment is detached and getActivity is null.
                    if (getActivity() instanceof MediaPickerActivity) {
                        ((MediaPickerActivity) getActivity()).showPickerFragment(mediaType, folder.getValue());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }
}
