/*
 * Performs a blocking HTTP request and returns its text body together with the Date, Expires and
 * status code. execute builds the request through the overridable createRequest and adds
 * user-agent, device and Authorization headers, the last through setAuthHeader, which is also
 * overridable. It then attaches either form parameters or a string entity, runs the request on a
 * fresh client from createClient and shuts that client down afterwards. The request field holds
 * the request being built and setAuthHeader writes to it, so one instance carries the state of
 * only one call at a time.
 */
package app.http.request;

import common.util.log.Logger;
import app.util.AppUtils;

import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class FastPostHttp {

    public static class FullResponse {
        /**
         * text response
         */
        public final String body;
        /**
         * Raw value of the response's first Date header, or empty when it is absent; expires works
         * the same way for Expires.
         */
        public final String date;
        public final String expires;

        /**
         * 0 otherwise
         */
        public final int statusCode;

        public FullResponse(String body, String date, String expires, int statusCode) {
            this.body = body;
            this.date = date;
            this.expires = expires;
            this.statusCode = statusCode;
        }

        /**
         * Same values execute returns when no request could be built: empty strings and status 0.
         */
        public static FullResponse empty() {
            return new FullResponse("", "", "", 0);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("FullResponse{");
            sb.append("response='").append(body).append('\'');
            sb.append(", date='").append(date).append('\'');
            sb.append(", expires='").append(expires).append('\'');
            sb.append(", httpResponse=").append(statusCode);
            sb.append('}');
            return sb.toString();
        }
    }

    public HttpRequestBase request = null;

    /**
     * Builds a client speaking HTTP/1.1 with a UTF-8 content charset and 30-second connect and
     * read timeouts. It registers plain sockets on port 80 and the default SSL factory on 443
     * behind a thread-safe connection manager. If any of this setup throws, a default client
     * without these settings is returned instead. HttpRequestTask reuses this method for its own
     * client.
     */
    public static DefaultHttpClient createClient() {
        try {
            final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);

            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", sslSocketFactory, 443));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
            return new DefaultHttpClient(conMgr, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * Returns only the body, so a non-200 reply or a network error shows up as an empty string,
     * not null.
     */
    public String postForText(List<NameValuePair> params, String url) {
        return postForResponse(params, url, null).body;
    }

    /**
     * Sends form params with no string entity; headers may be null.
     */
    public FullResponse postForResponse(List<NameValuePair> params, String url, List<HttpHeader> headers) {
        return execute(params, null, url, headers);
    }

    public FullResponse execute(List<NameValuePair> params, StringEntity stringEntity, String url,
                                List<HttpHeader> headers) {
        // If createRequest throws, request is set to null and nothing is sent.
        try {
            request = createRequest(url);
        } catch (Exception e) {
            request = null;
            Logger.ErrorLogger.error(e);
        }
        // The client is created even when request is null, so the shutdown at the end always has a
        // client to close.
        DefaultHttpClient client = createClient();
        int httpResponse = 0;
        String response = "";
        String date = "";
        String expires = "";
        if (request != null) {
            // These headers go on before setAuthHeader and the caller's list; caller headers are
            // appended with addHeader, so they never replace headers set earlier.
            String text = AppUtils.getUserAgentInfo();
            request.setHeader("User-Agent", text);
            request.addHeader("X-VIPPIE-DEVICE-NAME", android.os.Build.MODEL);
            request.addHeader("X-VIPPIE-DEVICE-ID", AppUtils.getDeviceId());
            setAuthHeader();
            if (headers != null) {
                for (HttpHeader h : headers) {
                    if (h != null) {
                        request.addHeader(h.name, h.value);
                    }
                }
            }


            String charset = HTTP.UTF_8;

            // Form params take precedence: when both params and stringEntity are given and the
            // request can hold a body, only the params are sent; a request type without a body,
            // such as DELETE, drops both.
            if (params != null && request instanceof HttpEntityEnclosingRequestBase) {
                try {
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, charset);
                    ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (stringEntity != null) {
                if (request instanceof HttpEntityEnclosingRequestBase) {
                    ((HttpEntityEnclosingRequestBase) request).setEntity(stringEntity);
                }
            }
            try {
                HttpResponse execute = client.execute(request);
                StringBuilder sb = new StringBuilder();
                date = getHeaderValue("Date", sb, execute);
                expires = getHeaderValue("Expires", sb, execute);
                httpResponse = execute.getStatusLine().getStatusCode();
                // Only a 200 body is read; other statuses leave response empty but still report
                // the code. The charset stays UTF-8 unless the response has a header literally
                // named charset, and Content-Type is not consulted.
                if (httpResponse == 200) {
                    HttpEntity responseEntity = execute.getEntity();
                    Header charsetHeader = execute.getFirstHeader("charset");
                    if (charsetHeader != null) {
                        charset = charsetHeader.getValue();
                    }
                    if (responseEntity != null) {
                        response = EntityUtils.toString(responseEntity, charset);
                    }
                } else {
                    String wa_http_error = "WA Http error:" + httpResponse;
                    Logger.ErrorLogger.warn(wa_http_error);
                }

            } catch (HttpResponseException e) {
                Logger.ErrorLogger.warn("FastPostHttp HttpResponseException ", e);
            } catch (ClientProtocolException e) {
                Logger.ErrorLogger.warn("FastPostHttp ClientProtocolException ", e);
            } catch (IOException e) {
                Logger.ErrorLogger.warn("FastPostHttp IOException ", e);
            }

        }
        // Shutting down the per-call connection manager releases its connections, so each execute
        // opens fresh ones.
        client.getConnectionManager().shutdown();
        return new FullResponse(response, date, expires, httpResponse);
    }

    /**
     * Subclasses swap the HTTP method here; the default POST is what lets execute attach a body.
     */
    public HttpRequestBase createRequest(String url) {
        return new HttpPost(url);
    }

    /**
     * Returns the first header with that name, or an empty string; when the header is found, its
     * full line and a newline are appended to sb.
     */
    public String getHeaderValue(String headerName, StringBuilder sb, HttpResponse execute) {
        String headerValue = "";
        Header lastModifield = execute.getFirstHeader(headerName);
        if (lastModifield != null) {
            sb.append(lastModifield.toString());
            sb.append("\n");
            headerValue = lastModifield.getValue();
        }
        return headerValue;
    }

    /**
     * Default Basic authentication from a fixed user:password literal; it reads the request field,
     * so it must only run inside execute after createRequest has succeeded.
     */
    public void setAuthHeader() {
        String pair = "API_USER:API_PASSWORD";
        String authHeaderValue = "Basic " + Base64.encodeToString(pair.getBytes(), Base64.NO_WRAP);
        request.setHeader("Authorization", authHeaderValue);
    }
}
