/*
 * Thread subclass that carries one HttpListener field named emoticons.
 */
package app.http.request;

public class EmoticonLoaderThread extends Thread {

    public HttpListener emoticons;
}
