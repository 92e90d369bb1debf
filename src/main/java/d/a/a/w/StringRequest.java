package d.a.a.w;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A canned request for getting the response body as a string.
 */
public class StringRequest extends Request<String> {
    
    private Response.Listener<String> listener;
    private final Object lock = new Object();

    /**
     * Creates a new request with the given method.
     * @param method the request Method to use
     * @param url URL to fetch the string at
     * @param listener Listener to receive the String response
     * @param errorListener Error listener
     */
    public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Decodes with the charset named in the response headers. If that charset is not
            // supported, the platform default charset is used instead.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        // The cache entry is built from the same response headers.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Read the listener under the lock, call it outside
    	Response.Listener<String> listenerRef = null;
    	synchronized (lock) { listenerRef = listener; }
        
    	// With a null listener, the response is dropped without any call.
    	if (listenerRef != null) {
            listenerRef.onResponse(response);
        }
    }
}
