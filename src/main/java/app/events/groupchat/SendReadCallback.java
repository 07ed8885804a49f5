/*
 * Receives the result of the setRead request posted by MessageEventFactory. On an OK status it
 * sets the event's state to 2 and stores it with saveFinal using resultContext. Any other status
 * goes to StringUtil.handleResponseError with the same event and context.
 */
package app.events.groupchat;

import android.content.Context;

import app.contacts.StringUtil;
import app.http.request.HttpRequestTask;

import unique.packagename.events.data.EventData;
import unique.packagename.http.HttpActionResponse;

public class SendReadCallback extends HttpRequestTask {

    public final EventData eventData;
    public final Context resultContext;

    public SendReadCallback(MessageEventFactory messageEventFactory, Context context, EventData eventData, Context resultContext) {
        super(context);
        this.eventData = eventData;
        this.resultContext = resultContext;
    }

    @Override
    public void onResult(HttpActionResponse result) {
        if (result.getStatus() == HttpActionResponse.Status.OK) {
            eventData.state = 2;
            eventData.saveFinal(resultContext);
        } else {
            StringUtil.handleResponseError(result, eventData, resultContext);
        }
    }
}
