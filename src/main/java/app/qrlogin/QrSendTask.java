/*
 * Runnable that performs one QR send: it posts the scanned value through QrConnector and logs the
 * full response, then parses the body and passes the result to handleResponse.
 */
package app.qrlogin;

import app.http.request.FastPostHttp;
import common.util.log.Logger;

public class QrSendTask implements Runnable {
  public final QrConnector connector;
  public final String qrValue;

  public QrSendTask(QrConnector connector, String qrValue) {
    this.connector = connector;
    this.qrValue = qrValue;
  }

  @Override
  public void run() {
    final FastPostHttp.FullResponse result = connector.sendRequest(qrValue);

    final String message = new StringBuilder()
            .append("Vup connector qr send method response: ")
            .append(result.toString()).toString();
    Logger.ErrorLogger.debug(message);

    // sendRequest returns an empty response on failure, so result is not null here.
    connector.handleResponse(connector.parseJson(result.body));
  }
}
