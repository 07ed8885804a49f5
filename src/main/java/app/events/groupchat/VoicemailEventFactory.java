/*
 * Supplies voicemail events to the sync pipeline. It builds VoicemailEventData from a cursor, a
 * copy or defaults, and uses VoicemailRow as the row renderer. When notified, it marks unread
 * voicemails as read on the server before saving them back. Lookup, removal, status and body
 * parsing return null or do nothing.
 */
package app.events.groupchat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import event.parser.AttachmentBodyParser;
import app.chat.reply.ReplayEntry;
import app.chat.rows.EventEntryRenderer;
import app.chat.rows.VoicemailRow;
import app.http.request.HttpRequestTask;
import app.http.request.MarkAsReadHttpAction;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.VoicemailEventData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class VoicemailEventFactory implements IEventFactory
{
	
	public VoicemailEventFactory() {
	}

	@Override
	public EventData fromCursor(Cursor cursor) {
		// Reads the cursor's current row, so callers must have moved the cursor onto a row first.
		return new VoicemailEventData(cursor);
	}

	@Override
	public EventData getDefaultEvent() {
		return new VoicemailEventData();
	}

	@Override
	public EventEntryRenderer getEntry() {
		return new VoicemailRow();
	}


	@Override
	public EventData findEvent(ContentResolver usedEvents, EventData original) {
		// Always null, so ReferenceResolver.resolve sets replayEvent to null for voicemail events
		// that found no match within their batch.
		return null;
	}

	
	
	@Override
	public EventData cloneEvent(EventData origiginal) {
		return new VoicemailEventData(origiginal);
	}


	@Override
	public AttachmentBodyParser getHandler() {
		return null;
	}


	@Override
	public void notifyEvent(Context context, EventData data) {
		// Throws ClassCastException if given EventData that is not a VoicemailEventData.
		VoicemailEventData vme = (VoicemailEventData) data;
		// State 0 is treated as unread: only then is the server called, and the state becomes 1
		// once it answers OK.
		if (vme.state == 0){
			final List<String> ids = new ArrayList<String>();
			ids.add(Integer.toString(vme.sourceId));
			// Send the request to mark voicemail as read.
	        final MarkAsReadHttpAction actionResponse = new MarkAsReadHttpAction(ids);
	        
	        HttpRequestTask task = new HttpRequestTask(context);
	        IHttpAction[] actions = {actionResponse};
	        // The task's steps are called directly, so the request runs synchronously on the
	        // caller's thread and blocks until the response arrives.
	        task.onPreExecute();
	        HttpActionResponse response = task.doInBackground(actions);
	        
	        if(response.getStatus() == HttpActionResponse.Status.OK) {
	            vme.state = 1;
	            vme.errorMessage = "";
	            vme.processTimestamp = 0;
	            vme.saveToDatabase(context, true);
				
			}else{
	            // On failure the server's error code is handed to saveFailure as text, and the
	            // state stays 0.
	            vme.saveFailure(context, Integer.toString(response.getErrorCode()));

			}
		} else {
			// Already-read voicemails need no request; the error and processTimestamp are cleared
			// and the row is saved.
			vme.errorMessage = "";
			vme.processTimestamp = 0;
			vme.saveToDatabase(context, true);
		}
    }


	@Override
	public void removeEvent(Context context, EventData data) {
		
	}
	
	@Override
	public ReplayEntry getRepository() {
		return null;
	}
	

	@Override
	public List<EventData> queryEvents(ContentResolver usedEvents,
			EventData original) {
		return null;
	}


	@Override
	public void notifyStatus(Context context, EventData original,
			Status mStatus, int errorCode) {
	}

}
