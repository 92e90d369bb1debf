/*
 * Tests two helpers in this package. One is a string request that decodes a response body with its
 * declared charset. The other is a pooled output stream that must keep its bytes as it grows and
 * give borrowed buffers back to its pool.
 */
package d.a.a.w;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.ByteArrayPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ToolboxTest {

    /**
     * Both listeners are null because the test calls the request's parser directly and nothing is
     * ever delivered.
     */
    private String parse(byte[] body, String contentType) {
        StringRequest request = new StringRequest(Request.Method.POST, "http://127.0.0.1/", null, null);
        return request.parseNetworkResponse(new NetworkResponse(body, Map.of("Content-Type", contentType))).result;
    }

    @Test
    public void stringRequestDecodesWithTheResponseCharsetElseTheDefault() {
        // UTF-16 bytes only come back right if the charset named in Content-Type is used.
        assertEquals("ok~ä€", parse("ok~ä€".getBytes(StandardCharsets.UTF_16), "text/plain; charset=UTF-16"));
        // An unknown charset name must fall back to the default charset that encoded the bytes.
        assertEquals("ok~ä", parse("ok~ä".getBytes(Charset.defaultCharset()), "text/plain; charset=no-such-charset"));
    }

    @Test
    public void pooledStreamKeepsEveryByteAcrossGrowthAndReturnsBuffersToItsPool() throws Exception {
        // The pool holds at most 4096 bytes; the 256-byte buffer is returned at once, so the
        // stream can borrow it.
        ByteArrayPool pool = new ByteArrayPool(4096);
        byte[] first = pool.getBuf(256);
        pool.returnBuf(first);
        // Starting at size 0 forces the stream to grow several times during the writes.
        PooledByteArrayOutputStream stream = new PooledByteArrayOutputStream(pool, 0);
        byte[] written = new byte[700];
        for (int i = 0; i < written.length; i++) {
            // The cast wraps, so i = 40 gives 280, stored as 24; the bytes vary across the whole
            // range.
            written[i] = (byte) (i * 7);
        }
        // One bulk write of 300 bytes, then 400 single-byte writes, covers both growth paths.
        stream.write(written, 0, 300);
        for (int i = 300; i < written.length; i++) {
            stream.write(written[i]);
        }

        assertArrayEquals(written, stream.toByteArray());
        // The 256-byte buffer must be back in the pool once the stream has grown past it, even
        // before close.
        assertSame(first, pool.getBuf(256));
        stream.close();
    }
}
