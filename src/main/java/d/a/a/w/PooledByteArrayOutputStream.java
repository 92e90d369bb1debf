/*
 * Collects written bytes in a buffer borrowed from a ByteArrayPool, so growth and close recycle
 * arrays through the pool instead of allocating new ones. Both write methods call expand first,
 * which moves the content into a larger pooled buffer before the superclass copies the new bytes
 * in.
 */
package d.a.a.w;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A ByteArrayOutputStream that draws its buffer from a ByteArrayPool.
 */
public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
    private final ByteArrayPool pool;

    public PooledByteArrayOutputStream(ByteArrayPool pool, int initialCapacity) {
        super();
        this.pool = pool;
        // Requests at least 256 bytes, so a capacity of 10 still borrows a 256-byte buffer.
        buf = pool.getBuf(Math.max(initialCapacity, 256));
    }
    
    // Swaps in a pooled buffer of twice the needed size when the write would not fit.
    private void expand(int length){
        if(count + length > buf.length){
            // Example: count 200, len 100 and a 256-byte buffer give 300 > 256, so 600 bytes are
            // requested.
            byte[] newBuf = pool.getBuf((count + length) * 2);
            System.arraycopy(buf, 0, newBuf, 0, count);
            pool.returnBuf(buf);
            buf = newBuf;
        }
    }
    
    @Override
    public void close() throws IOException {
        pool.returnBuf(buf);
        buf = null;
        super.close();
    }
    
    @Override
    public void finalize() {
        pool.returnBuf(buf);
    }
    
    @Override
    public synchronized void write(byte[] buffer, int offset, int len){
        expand(len);
        super.write(buffer, offset, len);
    }
        
    @Override
    public synchronized void write(int oneByte){
        expand(1);
        super.write(oneByte);
    }
}
