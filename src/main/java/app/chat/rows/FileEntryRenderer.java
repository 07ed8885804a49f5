/*
 * Renders file-attachment rows. newView inflates the file layout through the base inflateRow and
 * adds the file views to a FileViewHolder; bindView runs the base binding and then fills name,
 * size, type, icon and progress. openEntry opens a present file, or marks a missing one as
 * downloading and saves the event. When a later bind finds the file present, the event no longer
 * dirty and still marked downloading, it clears that mark, saves, and opens the file in a viewer.
 */
package app.chat.rows;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.chat.ui.SmileyMatch;
import app.messages.entry.lifecycle.Destroyable;
import app.util3.DocumentTypes;

import common.util.log.Logger;
import app.util.StringBuilders;

import com.netlive.pbx.R;

import java.io.File;

import unique.packagename.events.data.FileEventData;
import unique.packagename.events.entry.IEntryTypeProvider;

public class FileEntryRenderer extends EventEntryRenderer {

    @Override
    public EntryViewHolder createHolder(Destroyable owner) {
        return new FileViewHolder(owner);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode, Destroyable owner) {
        View resultView = inflateRow(inflater, cursor, R.layout.messages_file_attachment, mode, owner);
        FileViewHolder holder = (FileViewHolder) resultView.getTag();
        holder.fileName = (TextView) resultView.findViewById(R.id.file_name);
        holder.typeView = (TextView) resultView.findViewById(R.id.type);
        holder.iconView = (ImageView) resultView.findViewById(R.id.image);
        holder.sizeView = (TextView) resultView.findViewById(R.id.size);
        holder.dateView = (TextView) resultView.findViewById(R.id.date);
        holder.progressBar = (ProgressBar) resultView.findViewById(R.id.file_progress_bar);
        // Setting the reply container turns on the reply-preview branch of the base bindView,
        // which always runs after newView.
        holder.replyContainer = (FrameLayout) resultView.findViewById(R.id.tiny_component);
        return resultView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, SmileyMatch query, Destroyable owner) {
        // The base class runs first so that viewHolder.event is set; the cast then expects the
        // factory to have produced a FileEventData.
        super.bindView(view, context, cursor, query, owner);
        FileViewHolder viewHolder = (FileViewHolder) view.getTag();
        FileEventData event = (FileEventData) viewHolder.event;
        highlightText(viewHolder.fileName, event.getData("data5"), query);
        // A size of 0 or less shows nothing. Otherwise the size is shown in short form, for
        // example 2048 bytes as about 2 kB, with units that follow the device locale.
        if (event.size > 0) {
            try {
                viewHolder.sizeView.setText(Formatter.formatShortFileSize(context, event.size));
            } catch (NumberFormatException x) {
                Logger.ErrorLogger.error(StringBuilders.concat("Incorrect format number:", event.size));
                viewHolder.sizeView.setText("");
            }
        } else {
            viewHolder.sizeView.setText("");
        }
        ImageView iconView = viewHolder.iconView;
        TextView typeView = viewHolder.typeView;
        // data6 holds a MIME type of the form "major/minor", and only the minor part is looked up.
        // For example, "application/pdf" looks up "pdf". An unknown minor part such as "x-foo"
        // shows the generic icon and "X-FOO". A value that does not split into exactly two parts,
        // such as "pdf", shows the unknown-type label.
        String type = event.getData("data6");
        if (!TextUtils.isEmpty(type)) {
            String[] typeParts = type.split("/");
            if (typeParts.length == 2) {
                DocumentTypes.DocumentType documentType = DocumentTypes.getTypeInfo(typeParts[1]);
                if (documentType != null) {
                    iconView.setImageResource(documentType.getIconRes());
                    typeView.setText(documentType.getNameRes());
                } else {
                    iconView.setImageResource(R.drawable.ic_doc);
                    typeView.setText(typeParts[1].toUpperCase());
                }
            } else {
                iconView.setImageResource(R.drawable.ic_doc);
                typeView.setText(R.string.document_type_unknown);
            }
        } else {
            iconView.setImageResource(R.drawable.ic_doc);
            typeView.setText(R.string.document_type_unknown);
        }
        Uri fileUri = event.getFileUri();
        // The path is built from the URI's string form, and both the progress check and the
        // auto-open below depend on whether that file exists.
        File file = new File(fileUri.toString());
        // The progress bar shows only while the file is missing and the event is still dirty.
        if (!file.exists() && event.isDirty()) {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.progressBar.setVisibility(View.GONE);
        }
        // The downloading mark is cleared and saved before the viewer starts, so later rebinds of
        // this row do not open the file again.
        if (file.exists() && !event.isDirty() && event.isDownloading()) {
            event.setDownloading(false);
            event.errorMessage = "";
            event.processTimestamp = 0;
            event.saveToDatabase(context, true);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A FileProvider content URI with a read grant lets the external viewer read the file.
            Uri uri = FileProvider.getUriForFile(context, "com.netlive.pbx.provider", file);
            intent.setDataAndType(uri, event.getData("data6"));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException x) {
                String message = StringBuilders.create("File cannot be handled by system path:").append(fileUri.toString()).toString();
                Logger.ErrorLogger.error(message, x);
                Toast toast = Toast.makeText(context, R.string.share_document_cannot_open, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    @Override
    public void openEntry(View view, Activity host, Object data) {
        // The row must already have been bound by bindView, so that its holder carries the
        // FileEventData.
        FileViewHolder viewHolder = (FileViewHolder) view.getTag();
        FileEventData event = (FileEventData) viewHolder.event;
        Uri fileUri = event.getFileUri();
        String mimeType = event.getData("data6");
        try {
            File file = new File(fileUri.toString());
            if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = FileProvider.getUriForFile(host, "com.netlive.pbx.provider", file);
                intent.setDataAndType(uri, mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                host.startActivity(intent);
            } else {
                // A missing file on an event that is not dirty is marked as downloading, with its
                // error and process timestamp cleared, and then saved; a later bindView opens it
                // once the file exists. A dirty event shows a not-ready toast instead.
                if (!event.isDirty()) {
                    event.setDownloading(true);
                    event.errorMessage = "";
                    event.processTimestamp = 0;
                    event.saveToDatabase(host, false);
                } else {
                    Toast toast = Toast.makeText(host, R.string.file_not_ready, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } catch (ActivityNotFoundException x) {
            String message = StringBuilders.create("File cannot be handled by system path:").append(fileUri.toString()).toString();
            Logger.ErrorLogger.error(message, x);
            Toast toast = Toast.makeText(host, R.string.share_document_cannot_open, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Adds the file-specific views, which newView fills once per inflated row.
     */
    public static class FileViewHolder extends EntryViewHolder {
        public TextView fileName;
        public TextView typeView;
        public ImageView iconView;
        public TextView sizeView;
        public ProgressBar progressBar;

        public FileViewHolder(Destroyable owner) {
            super(owner);
        }
    }
}
