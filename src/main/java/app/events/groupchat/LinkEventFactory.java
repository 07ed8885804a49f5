/*
 * Handles link events by filling in a page title, description and preview image before forwarding.
 * Both notifyEvent and removeEvent call fetchLinkMetadata only while the event has no title, then
 * pass the event to the type factory from BaseEventFactory. fetchLinkMetadata downloads the page
 * with Jsoup on the calling thread and writes the results into the event's extraData.
 */
package app.events.groupchat;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.chat.reply.LinkReplayEntry;
import app.chat.reply.ReplayEntry;
import app.chat.rows.EventEntryRenderer;
import app.chat.rows.LinkAttachmentEntry;

import event.parser.AttachmentBodyParser;
import event.parser.LinkParser;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LinkEventData;

public class LinkEventFactory extends BaseEventFactory {

    public static final LinkParser helper = new LinkParser();

    @Override
    public EventData fromCursor(Cursor cr) {
        return new LinkEventData(cr);
    }

    @Override
    public EventData getDefaultEvent() {
        return new LinkEventData();
    }

    @Override
    public EventEntryRenderer getEntry() {
        return new LinkAttachmentEntry();
    }

    @Override
    public AttachmentBodyParser getHandler() {
        return helper;
    }


    @Override
    public EventData cloneEvent(EventData original) {
        return new LinkEventData(original);
    }

    @Override
    public ReplayEntry getRepository() {
        return new LinkReplayEntry();
    }

    @Override
    public void notifyEvent(Context context, EventData event) {
        LinkEventData ev = (LinkEventData) event;
        // Fetching only while the title is empty avoids a second page download for events that
        // already have one; the fetch blocks before the forward.
        if (TextUtils.isEmpty(ev.getTitle())) {
            fetchLinkMetadata(ev);
        }

        getTypeFactory(event).notifyEvent(context, ev);
    }

    @Override
    public void removeEvent(Context context, EventData data) {
        LinkEventData ev = (LinkEventData) data;

        if (TextUtils.isEmpty(ev.getTitle())) {
            fetchLinkMetadata(ev);
        }

        getTypeFactory(data).removeEvent(context, ev);
    }

    public final void fetchLinkMetadata(LinkEventData url) {
        Map<String, String> map = new HashMap<>();
        try {
            String href = url.getUrl();
            if (TextUtils.isEmpty(href)) {
                return;
            }
            if (!href.toLowerCase().startsWith("http://") && !href.toLowerCase().startsWith("https://")) {
                href = "http://" + href;
            }

            // Parse document from href
            Document termDoc = Jsoup.connect(href).referrer("http://www.google.com")
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2922.0 Safari/537.36")
                    .get();

            // headline
            Elements elements = termDoc.select("title");
            if (elements.size() > 0) {
                map.put("title", elements.get(0).text());
            }
            // description
            Elements elements2 = termDoc.select("meta[name=description]");
            if (elements2.size() > 0) {
                map.put("description", elements2.get(0).attr("content"));
            }
            // image
            Uri uri = Uri.parse(href);
            String videoId = uri.getQueryParameter("v");
            if (TextUtils.isEmpty(videoId)) {
                videoId = uri.getLastPathSegment();
            }

            if ((!href.contains("youtube.") && !href.contains("youtu.be")) || TextUtils.isEmpty(videoId)) {
                Element element = termDoc.select("meta[property$=:image]").first();
                if (element != null) {
                    map.put("image", element.absUrl("content"));
                }
            } else {
                map.put("image", "http://img.youtube.com/vi/" + videoId + "/default.jpg");
            }
            // Without a title, the URL itself goes to data3. With a title, the description, title
            // and image go to data4, data3 and data5, and the map lookup yields null for any part
            // not found.
            if (TextUtils.isEmpty(map.get("title"))) {
                url.extraData.put("data3", url.getUrl());
            } else {
                url.extraData.put("data4", map.get("description"));
                url.extraData.put("data3", map.get("title"));
                url.extraData.put("data5", map.get("image"));
            }
        } catch (IOException ex) {

            // An IOException is logged, and the URL is stored under data3, as for a page without a
            // title.
            Log.w("LinkEventFa", "setHeadlineAndDescription cannot parse url:" + ex.getMessage());
            url.extraData.put("data3", url.getUrl());
        }
    }
}
