/*
 * Click handler for one gallery thumbnail. In selection mode it toggles that position in the
 * adapter's selected set. Otherwise it returns the thumbnail's url as the gallery's result.
 */
package app.wallpaper;

import android.util.SparseBooleanArray;
import android.view.View;

public class ThumbnailClickListener implements View.OnClickListener {
    public final WallpaperGalleryFragment.GalleryAdapter adapter;
    public final int position;
    public final WallpaperGalleryFragment.ThumbnailViewHolder holder;

    public ThumbnailClickListener(WallpaperGalleryFragment.GalleryAdapter adapter1, int i, WallpaperGalleryFragment.ThumbnailViewHolder mediaGalleryHolder) {
        adapter = adapter1;
        position = i;
        holder = mediaGalleryHolder;
    }

    @Override
    public void onClick(View view) {
        if (adapter.selectionMode) {
            SparseBooleanArray selection = adapter.selectedItems;
            if (selection.get(position, false)) {
                selection.delete(position);
            } else {
                selection.put(position, true);
            }
            // Selection mode ends once the last selected item is cleared.
            adapter.selectionMode = selection.size() > 0;
            // Only this row is rebound, so its check mark follows the new state.
            adapter.notifyItemChanged(position);
        } else {
            adapter.returnSelectedUri(holder.imageUrl);
        }
    }
}
