/*
 * Shows the bundled wallpapers as a four-column grid. Each image is loaded from the copy of the
 * asset in the hidden wallpaper folder. Tapping a thumbnail sets its uri as the host activity's OK
 * result under "key_result_uri" and finishes the activity. The ActionMode callbacks build a
 * selection menu from the adapter's selected positions. The column count 4 appears in the layout
 * manager, the thumbnail size and the spacing decoration, and all three must agree.
 */
package app.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netlive.pbx.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.ui.VippieFragment;

import common.util.log.Logger;

import unique.packagename.service.cloud.MyFirebaseMessagingService.PushUtils;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class WallpaperGalleryFragment extends VippieFragment implements ActionMode.Callback {

	public GalleryAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle b) {
		// Inflated without a parent, so the layout root's own layout params are not applied
		// against the container.
		View v = inflater.inflate(R.layout.wallpaper_gallery_fragment, null);

		RecyclerView galleryRecycler = (RecyclerView)v.findViewById(R.id.gallery_recycler);
		GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);
		galleryRecycler.setLayoutManager(manager);

		galleryRecycler.addItemDecoration(new GridSpacingDecoration(getActivity()));

		TextView galleryMessage = (TextView)v.findViewById(R.id.gallery_message);

		ArrayList<String> urls = new ArrayList<>();
		String[] imageNames = null;
		try {
			// Only asset names are listed here. Each url points to the copy of the same name that
			// StorageUtils.copyWallpapersFromAssets put in the hidden "wallpaper/" folder.
			imageNames = getContext().getAssets().list("wallpaper");

			// With no assets listed, urls stays empty and the grid gets no adapter.
			if(imageNames != null) {
				for (String name : imageNames) {
					urls.add(Uri.fromFile(new File(StorageUtils.getHiddenFilePath("wallpaper/") + name)).toString());
				}
			}
		} catch (IOException e) {
			Logger.ErrorLogger.warn("StorageUtils", e);
		}

		// When the list is empty, adapter stays null and the empty message remains visible.
		if(!urls.isEmpty()) {
			adapter = new GalleryAdapter(this, urls);
			galleryRecycler.setAdapter(adapter);
			galleryMessage.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Assumes the adapter exists, which holds only when at least one wallpaper was found.
		int selectedcount = adapter.selectedItems.size();
		Logger.ErrorLogger.debug("MediaGalleryFragment onPrepareActionMode() selectedcount: " + selectedcount);
		menu.clear();
		// With a selection, the menu shows forward (id 1) and delete (id 0) icons and a title with
		// the count. With none, it returns false.
		if (selectedcount > 0) {
			menu.add(0, 1, 1, "");
			menu.findItem(1).setIcon(R.drawable.ic_forward).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mode.setTitle(getString(R.string.gallery_selected, String.valueOf(selectedcount)));

			menu.add(0, 0, 0, "");
			menu.findItem(0).setIcon(R.drawable.ic_delete_w).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if(item.getItemId() == 0) {
			List<String> urls = adapter.getSelectedUrls();
			for(String url : urls) {
			}
		}

		// Any item click ends the action mode.
		mode.finish();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}

	@Override
	public String getTitle(Context applicationContext) {
		return applicationContext.getString(R.string.wallpaper_gallery_title);
	}

	/**
	 * Grid adapter over wallpaper urls. It computes one square thumbnail size from the screen
	 * width, binds each row to a ThumbnailClickListener, and records selections by adapter
	 * position.
	 */
	public static class GalleryAdapter extends RecyclerView.Adapter {

		public final WallpaperGalleryFragment fragment;
		public List<String> urls;
		public SparseBooleanArray selectedItems;
		public boolean selectionMode = false;
		public float thumnailSize;

		public GalleryAdapter(WallpaperGalleryFragment fragment1, List<String> list) {
			fragment = fragment1;
			urls = list;
			// Keys are adapter positions, and only true values are stored, because deselection
			// deletes the key.
			selectedItems = new SparseBooleanArray(urls.size());
			Activity activity = fragment.getActivity();
			Display display = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			float deviceDensity = activity.getResources().getDisplayMetrics().density;
			// Size in dp of one of four columns after three gaps. For example, 1080 px at density
			// 3 is 360 dp; with a 12 px margin (4 dp), (360 − 12) / 4 = 87 dp.
			thumnailSize = ((float)metrics.widthPixels / deviceDensity - (activity.getResources().getDimension(R.dimen.recycler_margin)  / deviceDensity) * (4 - 1));
			thumnailSize /= 4;

		}

		public final String getUrl(int position) {
			return urls.get(position);
		}

		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_search_web_thumbnail, parent, false);
			ThumbnailViewHolder holder = new ThumbnailViewHolder(root);
			
				// Converted back to pixels. The cast drops the fraction of the dp size first.
				int dimen = PushUtils.dpToPx(parent.getContext(), (int)thumnailSize);
			
			// The check overlay gets the same square params, so it covers the image exactly.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dimen, dimen);
			holder.image.setLayoutParams(params);
			if(holder.selectionCheck != null) {
				holder.selectionCheck.setLayoutParams(params);
			}
			return holder;
		}

		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ThumbnailViewHolder hld = (ThumbnailViewHolder)holder;
			// Stored on the holder so the click listener can return this url.
			hld.imageUrl = getUrl(position);
			hld.image.setBackgroundColor(hld.image.getContext().getResources()
					.getColor(R.color.transparent));

			AppImageLoader.getInstance().displayImage(ThumbnailViewHolder.getImageUrl(hld), hld.image);

			// Positions absent from the array read as false, so unselected rows hide the check
			// mark.
			if (selectedItems.get(position)) {
				hld.selectionCheck.setVisibility(View.VISIBLE);
			} else {
				hld.selectionCheck.setVisibility(View.GONE);
			}

			// A new listener is set on every bind, so it always carries the position this holder
			// now shows.
			hld.root.setOnClickListener(new ThumbnailClickListener(GalleryAdapter.this, position, hld));
		}

		public int getItemCount() {
			return urls.size();
		}

		/**
		 * Ends the host activity with RESULT_OK and the chosen url parsed as a uri.
		 */
		public final void returnSelectedUri(String url) {
			Intent intent = new Intent();
			intent.putExtra("key_result_uri", Uri.parse(url));
			fragment.getActivity().setResult(Activity.RESULT_OK, intent);
			fragment.getActivity().finish();
		}

		/**
		 * SparseBooleanArray keeps keys in ascending order, so the urls come back in grid order.
		 */
		public final List<String> getSelectedUrls() {
			List<String> selectedUrls = new ArrayList<>(selectedItems.size());

			int itemCount = selectedItems.size();

			for(int index = 0; index < itemCount; ++index) {
				int key = selectedItems.keyAt(index);
				selectedUrls.add(urls.get(key));
			}

			return selectedUrls;
		}
	}

	public static class GridSpacingDecoration extends RecyclerView.ItemDecoration
	{
		public final int spacing;

		public GridSpacingDecoration(Context context) {
			// The gap is in pixels, and it is the same dimension that the adapter subtracts when
			// sizing thumbnails.
			this.spacing = context.getResources().getDimensionPixelSize(R.dimen.recycler_margin);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
		{
			int position = parent.getChildLayoutPosition(view);
			// Columns 0–2 get one full right gap each and column 3 gets none, three per row to
			// match the (4 − 1) in the thumbnail size. Top and bottom get half each, so rows sit
			// one spacing apart: 12px gives 6 + 6.
			if (position % 4 == 3)
			{
				outRect.set(0, this.spacing / 2, 0, this.spacing / 2);
			}
			else
			{
				outRect.set(0, this.spacing / 2, this.spacing, this.spacing / 2);
			}
		}
	}

	/**
	 * Caches the views of one thumbnail row, plus the url it currently shows.
	 */
	public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
		public View root;
		public ImageView image;
		public LinearLayout selectionCheck;
		public String imageUrl;

		public ThumbnailViewHolder(View view) {
			super(view);
			root = view;
			image = (ImageView) view.findViewById(R.id.image);
			selectionCheck = (LinearLayout) view.findViewById(R.id.gallery_check_selection);
		}

		/**
		 * Reads the url that onBindViewHolder stored on this holder.
		 */
		public static String getImageUrl(ThumbnailViewHolder mediaGalleryHolder) {
			return mediaGalleryHolder.imageUrl;
		}
	}
}
