/*
 * Renders a plain text message row. The body from "data1" is linkified, parsed as HTML with
 * emoticon images, given markdown spans, and finally passed with smileyMatch to highlightText.
 */
package app.chat.rows;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

import unique.packagename.events.entry.IEntryTypeProvider;
import app.chat.ui.EmoticonImageGetter;
import app.chat.ui.HtmlUtils;
import app.chat.ui.SmileyMatch;
import app.messages.entry.lifecycle.Destroyable;
import app.util.AppUtils;

public class PlainMessageItem extends EventEntryRenderer {
	/**
	 * Replaced on every newView with one built from the inflater's context and shared by all rows
	 * this renderer binds.
	 */
	public EmoticonImageGetter imageGetter;

	@Override
	public EntryViewHolder createHolder(Destroyable c) {
		return new PlainMessageViewHolder(c);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
						   IEntryTypeProvider.ViewMode viewMode, Destroyable cache) {
		View view = inflateRow(inflater, cursor, R.layout.message_plain_item, viewMode, cache);

		PlainMessageViewHolder holder = (PlainMessageViewHolder) view.getTag();
		holder.textView = (TextView) view.findViewById(R.id.messages_list_row_text);
		holder.replyContainer = (FrameLayout) view.findViewById(R.id.tiny_component);
		imageGetter = new EmoticonImageGetter(inflater.getContext());
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor, SmileyMatch smileyMatch, Destroyable c) {
		super.bindView(view, context, cursor, smileyMatch, c);

		PlainMessageViewHolder holder = (PlainMessageViewHolder) view.getTag();
		Spanned content;
        // The &#160; padding keeps the text clear of the time in the bubble's corner and does not
        // collapse: 15 for incoming rows, 19 for outgoing ones, which also show the status icon.
        if (holder.event.isIncoming())
			content = Html.fromHtml(HtmlUtils.linkify(holder.event.getData("data1")) + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;", imageGetter, null);
		else
			content = Html.fromHtml(HtmlUtils.linkify(holder.event.getData("data1")) + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;", imageGetter, null);

		// Markdown spans are added over the spans from the HTML parse before highlighting.
		highlightText(holder.textView, AppUtils.applyMarkdownSpans(content), smileyMatch);
	}

	public static class PlainMessageViewHolder extends EntryViewHolder
	{
		public TextView textView;

		public PlainMessageViewHolder(Destroyable c) {
			super(c);
		}
	}
}
