/*
 * Loads one chat's image and video events with a CursorLoader and shows them in a grid.
 * onCreateLoader picks the group chat or messages uri by chat type and filters by number and by
 * subtypes 2 and 3, newest first; onLoadFinished stores the cursor, toggles the empty message and
 * refreshes MediaAdapter. The adapter reads rows straight from that shared cursor through
 * getEvent, which moves it to each bound position, and reuses MediaItemsFragment's cell holder
 * with its check mark hidden. A tap passes the bound event to AttachmentViewerActivity.
 */
package app.ui.features.gallery;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netlive.pbx.R;

import app.ui.VippieFragment;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * The media tab of the chat gallery: a grid of the images and videos of one chat or group
 * (arguments "number" and "chattype"), newest first. A tap opens the item in AttachmentViewerActivity.
 */
public class ProfileActionListener extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public String number;
    public PolicyOptionsChatFragment.ChatType chatType;
    public Cursor cursor;
    /**
     * Exists before any data arrives; it reports 0 items until onLoadFinished supplies a cursor.
     */
    public MediaAdapter adapter = new MediaAdapter();
    public TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Arguments are read once; without arguments, number and chatType stay null.
            number = args.getString("number");
            chatType = (PolicyOptionsChatFragment.ChatType) args.getSerializable("chattype");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chat_media_fragment, container, false);
        RecyclerView recycler = v.findViewById(R.id.gallery_recycler);
        emptyView = v.findViewById(R.id.gallery_message);
        recycler.setLayoutManager(new GridLayoutManager(getActivity(), MediaGalleryFragment.COLUMNS));
        recycler.setAdapter(adapter);
        // initLoader with id 0 reuses an existing loader when the view is recreated, so its cursor
        // is delivered again without a new query.
        getLoaderManager().initLoader(0, null, this);
        return v;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.tab_media);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Group chats keep their events under the group chat uri; every other chat type is a 1:1 chat.
        Uri uri = chatType == PolicyOptionsChatFragment.ChatType.GROUP_CHAT
                ? EventsContract.GroupChat.groupChatUri : EventsContract.Messages.messagesUri;
        // The number is bound through the ? placeholder, not spliced into the selection text.
        return new CursorLoader(getActivity(), uri, EventsContract.EventsColumns.eventsProjection,
                "number=? AND subtype in (2,3)", new String[]{number}, "timestamp DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only a reference is kept here; the loader manages closing the cursor.
        cursor = data;
        // The empty message shows both for a missing cursor and for one with no rows.
        emptyView.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the reference makes the adapter report 0 instead of reading a cursor the loader
        // is releasing.
        cursor = null;
        adapter.notifyDataSetChanged();
    }

    /** The image or video event at a grid position. */
    public ImageAttachmentEventData getEvent(int position) {
        // The event is built from the shared cursor's current row, so it must be constructed right
        // after this move, before anything else repositions the cursor.
        cursor.moveToPosition(position);
        // Column 7 is the subtype: 3 video, otherwise image.
        return cursor.getInt(7) == 3 ? new VideoAttachmentEventData(cursor) : new ImageAttachmentEventData(cursor);
    }

    public void openViewer(ImageAttachmentEventData event) {
        Intent intent = new Intent(getActivity(), AttachmentViewerActivity.class);
        AttachmentViewerActivity.putEventExtra(intent, event);
        startActivity(intent);
    }

    public class MediaAdapter extends RecyclerView.Adapter<MediaItemsFragment.ItemHolder> {

        @Override
        public MediaItemsFragment.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item, parent, false);
            int size = MediaGalleryFragment.cellSize(parent.getContext());
            root.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            return new MediaItemsFragment.ItemHolder(root);
        }

        @Override
        public void onBindViewHolder(MediaItemsFragment.ItemHolder holder, int position) {
            // The event is built at bind time and captured by the click listener, so a tap opens
            // the row that was bound even after the cursor has moved on.
            final ImageAttachmentEventData event = getEvent(position);
            AppImageLoader.getInstance().displayImage(event.getThumbnailUri(),
                    holder.image, AppImageLoader.thumbnailOptions);
            // This grid has no selection, so the reused check mark stays hidden.
            holder.check.setVisibility(View.GONE);
            holder.videoMark.setVisibility(event.subType == 3 ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openViewer(event);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A closed cursor counts as empty, so the adapter never reads from it.
            return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
        }
    }
}
