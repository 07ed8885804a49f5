/*
 * Variant of HttpRequestTask whose response handler returns the body as raw bytes instead of a
 * parsed string, and never calls the action's parseResponse. Status 200 yields OK with the bytes,
 * 404 yields OK with no data so a missing resource is not reported as an error, and any other
 * status yields FAIL.
 */
package app.http.request;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class BytesHttpRequestTask extends HttpRequestTask {

    public BytesHttpRequestTask(Context context) {
        super(context);
    }

    @Override
    public HttpActionResponse handleResponse(String action, IHttpAction iAction, HttpResponse response) throws IOException {
        int status = response.getStatusLine().getStatusCode();

        final long ContentLength = response.getEntity().getContentLength();
        final String msg = String.format("Action Url:%s|Status:%s|ResponseStreamLength:%s", action, status, ContentLength);
        HttpActionResponse.Status resultStatus;
        switch (status) {
            case 200:
                resultStatus = HttpActionResponse.Status.OK;

                InputStream is = response.getEntity().getContent();
                BufferedInputStream bis = new BufferedInputStream(is);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                try {
                    // Copies in 1 KB chunks until read returns -1; the finally closes the stream
                    // even if a read throws, and that IOException then reaches doInBackground,
                    // which records it as code 998.
                    while ((len = bis.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                } finally {
                    bis.close();
                }

                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();
                return new HttpActionResponse(resultStatus, byteArrayOutputStream.toByteArray());
            case 404:
                // Not found
                resultStatus = HttpActionResponse.Status.OK;
                return new HttpActionResponse(resultStatus, null);
            default:
                resultStatus = HttpActionResponse.Status.FAIL;
                return new HttpActionResponse(resultStatus, null);
        }
    }

}
