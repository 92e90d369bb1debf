/*
 * Builds a Volley request whose body is multipart/form-data. getBody writes one part per
 * getParams() entry, then one per getByteData() entry, then the closing boundary. The response is
 * passed through unparsed to the listener given at construction. Subclasses supply the fields by
 * overriding getParams and getByteData; without overrides the body holds only the closing line.
 */
package io.mellevex.iotool.extension.iotcloud;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Posts getParams() and getByteData() as one multipart/form-data body.
 */
public class MultipartRequest extends Request<NetworkResponse> {
    /**
     * Built once per instance from the clock, and used both in the Content-Type header and between
     * parts, so the two always match.
     */
    private final String boundary = "iotool-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The file parts, by form field name.
     */
    protected Map<String, DataPart> getByteData() {
        // With this default, getBody skips file parts; a subclass overrides it to send any.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // With params {a=1} and no files, the body is --B, CRLF, Content-Disposition: form-data;
        // name="a", a blank line, 1, CRLF, and then --B-- with CRLF, where B is the boundary.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // Volley's own getParams returns null unless overridden, hence the null check.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    writePart(body, "name=\"" + entry.getKey() + "\"", entry.getValue().getBytes("UTF-8"));
                }
            }
            Map<String, DataPart> files = getByteData();
            if (files != null) {
                for (Map.Entry<String, DataPart> entry : files.entrySet()) {
                    // The file name and a fixed octet-stream Content-Type share the disposition
                    // string, split by CRLF, so they land as two header lines of the part.
                    writePart(body, "name=\"" + entry.getKey() + "\"; filename=\"" + entry.getValue().fileName + "\"\r\n"
                            + "Content-Type: application/octet-stream", entry.getValue().content);
                }
            }
            // The closing delimiter is the boundary with a trailing double dash, which ends the
            // body after the last part.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // Any write error makes the whole body null, not a partial one.
            return null;
        }
        return body.toByteArray();
    }

    private void writePart(ByteArrayOutputStream body, String disposition, byte[] content) throws IOException {
        // Each part opens with a dash-prefixed boundary and its headers, then a blank line before
        // the raw bytes.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n").getBytes("UTF-8"));
        body.write(content);
        body.write("\r\n".getBytes("UTF-8"));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The raw response becomes the result, with a cache entry built from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * Holds one file part; the outer class reads these private fields directly, and content is
     * written as it stands.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }
}
