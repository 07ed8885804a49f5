/*
 * Shows when a one-to-one message was delivered and read. onCreateView takes the event from the
 * "msg" argument, builds a MessageInfoRequest from its confId and number, and runs it through
 * MessageInfoCallback, which fills the two date views once the reply arrives. The request posts a
 * form holding a command and JSON parameters to the history endpoint with Basic authentication.
 * parseResponse turns the reply into a MessageInfoResponse of parsed dates, or into a failure
 * code.
 */
package app.messages.info;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import app.preferences.SettingsProvider;
import app.util3.DateUtils2;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

public class MessageInfoFragment extends Fragment {

  public TextView deliveredView;
  public TextView readView;


  /**
   * Returns whether read receipts are enabled; MessageInfoCallback uses it to decide if the read
   * date is shown.
   */
  public boolean trackScreenView() {
    return ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).isReadReceiptsEnabled();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.message_info_data, container, false);
    final Bundle arguments = getArguments();
    // Arguments must carry the EventData under "msg"; confId and number feed the request.
    final EventData messageEvent = (EventData) arguments.getParcelable("msg");
    // The views are assigned before the request starts so the callback has them to write into.
    deliveredView = (TextView) root.findViewById(R.id.messages_info_delivered_date);
    readView = (TextView) root.findViewById(R.id.messages_info_read_date);

    MessageInfoRequest request = new MessageInfoRequest(messageEvent.confId, messageEvent.number);
    new MessageInfoCallback(this, getContext()).execute(request);
    return root;
  }

  public class MessageInfoRequest implements IHttpAction {

    public final String messageId;
    public final String recipient;

    public MessageInfoRequest(String id, String address) {
      messageId = id;
      recipient = address;
    }

    @Override
    public String getUrl() {
      return VippieApplication.getAppState().buildUrl("/history");
    }

    @Override
    public HttpMethod getHttpMethod() {
      return HttpMethod.POST;
    }

    @Override
    public HttpEntity getEntity() {
      try {
        List<NameValuePair> params = new ArrayList<>(2);
        // The form has two fields: cm names the command, and pm carries the JSON from
        // buildRequestJson, shaped as {"mid": messageId, "rs": recipient}.
        params.add(new BasicNameValuePair("cm", "getMessageInfo"));
        params.add(new BasicNameValuePair("pm", buildRequestJson().toString()));
        String body = "request body:" + params;

        return new UrlEncodedFormEntity(params, "UTF-8");
      } catch (UnsupportedEncodingException | JSONException e) {
        return null;
      }
    }

    public final JSONObject buildRequestJson() throws JSONException {
      JSONObject params = new JSONObject();
      params.put("mid", messageId);
      params.put("rs", recipient);
      return params;
    }

    @Override
    public HttpActionResponse parseResponse(String response, Map<String, String> headerFields) {
      try {
        // Any body that parses as a JSON object counts as success.
        JSONObject json = new JSONObject(response);
        return new HttpActionResponse(HttpActionResponse.Status.OK, new MessageInfoResponse(json));
      } catch (ParseException | JSONException e) {
        try {
          // Otherwise the body is tried as an integer error code, so "404" becomes FAIL with 404,
          // while a non-numeric body becomes FAIL with 999.
          return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(response));
        } catch (NumberFormatException nfe) {
          return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
        }
      }
    }

    @Override
    public Map<String, String> getHeaders(Context ctx) {
      Map<String, String> headers = new HashMap<>();
      SettingsProvider settings = VippieApplication.getSettingsProvider();
      // Credentials are joined as user:password and Base64-encoded without line breaks, the form
      // Basic authentication expects.
      String userAndPass = String.format("%s:%s", ((SettingsManagerImpl) settings).getUserName(),
          ((SettingsManagerImpl) settings).getPassword());
      headers.put("Authorization", "Basic " + Base64.encodeToString(userAndPass.getBytes(), Base64.NO_WRAP));
      return headers;
    }
  }

  /**
   * Holds the three timestamps. Each is null when its field is absent or empty, since optString
   * yields an empty string for a missing key.
   */
  public class MessageInfoResponse {

    public final Date sent;
    public final Date confirmed;
    public final Date read;

    public MessageInfoResponse(JSONObject object) throws ParseException {
      sent = parseDate(object.optString("st"));
      confirmed = parseDate(object.optString("cf"));
      read = parseDate(object.optString("rd"));
    }

    public final Date parseDate(String dateBody) throws ParseException {
      if (!TextUtils.isEmpty(dateBody)) {
        // Only the first T is replaced, turning an ISO-style date/time separator into a space
        // before DateUtils2 parses it; a parse failure propagates as ParseException.
        dateBody = dateBody.replaceFirst("T", " ");
        return DateUtils2.parseDate(dateBody);
      }
      return null;
    }

    @Override
    public String toString() {
      return "MessageInfoResponse{" +
          "sent=" + sent +
          ", confirmed=" + confirmed +
          ", read=" + read +
          '}';
    }
  }
}
