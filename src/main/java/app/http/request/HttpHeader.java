/*
 * Name and value pair that FastPostHttp.execute appends to a request as an extra header.
 */
package app.http.request;

public class HttpHeader {
    public String name;
    public String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
