/*
 * Runs AuthFastPostHttp's flow as a DELETE, so form params and string entities are never attached.
 */
package app.http.request;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

@Deprecated
public class FastDeleteHttp extends AuthFastPostHttp {
    @Override
    public HttpRequestBase createRequest(String url) {
        return new HttpDelete(url);
    }
}
