/*
 * Sends the raw text of a scanned QR code to the server and logs the outcome. sendRequest posts it
 * as JSON, parseJson turns the response body into a JSONObject, and handleResponse logs success or
 * the server's error message. QrSendTask calls them in that order on a background thread; the
 * class holds no state.
 */
package app.qrlogin;

import java.util.ArrayList;

import app.http.request.AuthFastPostHttp;
import app.http.request.FastPostHttp;
import app.http.request.HttpHeader;
import common.util.log.Logger;
import unique.packagename.VippieApplication;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class QrConnector {

  // =================================================================================================
  // PUBLIC
  // =================================================================================================

  public final void handleResponse(final JSONObject json) {
    if(json != null) {
      // A missing result counts as failure. The logged message falls back to "Unknown" when there
      // is no error object or no message in it.
      if (json.optBoolean("result", false)) {
        Logger.ErrorLogger.debug("Vup connector qr passed: true");
      } else {
        final JSONObject error = json.optJSONObject("error");

        final StringBuilder sb = new StringBuilder()
            .append("Vup connector qr error: ")
            .append(error != null ? error.optString("message", "Unknown") : "Unknown");


        Logger.ErrorLogger.debug(sb.toString());
      }
    }
  }

  public final FastPostHttp.FullResponse sendRequest(final String rawQr) {
    final FastPostHttp http = new AuthFastPostHttp();
    // Starts as an empty response, so a non-null object is returned even when building or sending
    // the request throws.
    FastPostHttp.FullResponse response = FastPostHttp.FullResponse.empty();

    try {
      final ArrayList<HttpHeader> headers = new ArrayList<>(1);
      headers.add(new HttpHeader("content-type", "application/json"));

      final JSONObject body = new JSONObject();
      // The body is sent as {"data": rawQr}, encoded as UTF-8, to "/send" on the web server.
      body.put("data", rawQr);

      response = http.execute(null, new StringEntity(body.toString(),"UTF-8"), VippieApplication.getAppState().buildUrl("/send"), headers);

    } catch (Exception e) {
      Logger.ErrorLogger.error("Vup connector send exception ", e);
    }

    return response;
  }

  public final JSONObject parseJson(final String jsonString) {
    JSONObject json = null;

    // Strings of three characters or fewer are not parsed and give null, as "{}" or "ok" would. A
    // parse failure also gives null, which handleResponse ignores.
    if (jsonString.length() > 3) {
      try {
        json = new JSONObject(jsonString);
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return json;
  }
}
