/*
 * Tests a segmented byte string against a plain one holding the same twelve bytes. threeSegments
 * builds a fresh buffer for each use, so one test's changes to segment flags never reach another.
 * Each check covers either a whole-string operation or a read that crosses the border between
 * segments.
 */
package buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SegmentedByteStringTest {
    private static final ByteString PLAIN = new ByteString("HelloWorld!!".getBytes(StandardCharsets.UTF_8));

    /** "HelloWorld!!" in three segments, the first and last with bytes around them. */
    private static Buffer threeSegments() {
        // Reading from position 2 up to limit 7 exposes only Hello; the leading bytes must be
        // skipped.
        Segment first = new Segment("xxHello".getBytes(), 2, 7, false, true);
        // A lone segment must point at itself before push can relink its neighbours.
        first.next = first.prev = first;
        // push returns the inserted segment, so the second push goes after World, giving Hello,
        // World, then the two exclamation marks.
        first.push(new Segment("World".getBytes(), 0, 5, false, true)).push(new Segment("!!yy".getBytes(), 0, 2, false, true));
        Buffer buffer = new Buffer();
        buffer.head = first;
        // Set by hand to 5 + 5 + 2, since nothing here adds the segment lengths up.
        buffer.size = 12;
        return buffer;
    }

    @Test
    public void readsLikeThePlainByteStringOfTheSameBytes() {
        Buffer buffer = threeSegments();
        SegmentedByteString segmented = new SegmentedByteString(buffer, 12);

        // Building the string must mark the buffer's head and tail segments as shared.
        assertTrue(buffer.head.shared && buffer.head.next.next.shared);
        assertEquals(12, segmented.size());
        // Index 5 is the first byte of the middle segment, and 11 is the last byte of the last
        // segment.
        assertEquals('W', segmented.getByte(5));
        assertEquals('!', segmented.getByte(11));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> segmented.getByte(12));
        assertArrayEquals(PLAIN.toByteArray(), segmented.toByteArray());
        assertEquals(PLAIN.hex(), segmented.hex());
        assertEquals(PLAIN.base64(), segmented.base64());
        assertEquals("HelloWorld!!", segmented.utf8());
        assertEquals(PLAIN, segmented);
        assertEquals(segmented, PLAIN);
        assertEquals(PLAIN.hashCode(), segmented.hashCode());
        // Bytes 3 to 7 take lo from the first segment and Wor from the second.
        assertEquals(new ByteString("loWor".getBytes()), segmented.substring(3, 8));
        // A byte count of 10 stops before the last segment, so only HelloWorld is covered.
        assertEquals(new ByteString("HelloWorld".getBytes()), new SegmentedByteString(threeSegments(), 10));
    }

    @Test
    public void comparesRangesAcrossSegmentBorders() {
        SegmentedByteString segmented = new SegmentedByteString(threeSegments(), 12);
        // Nine bytes from index 3 cross both segment borders.
        assertTrue(segmented.rangeEquals(3, PLAIN, 3, 9));
        assertTrue(segmented.rangeEquals(4, new ByteString("oWorld!".getBytes()), 0, 7));
        // From index 4 the segmented bytes read oWorl, but PLAIN from 3 reads loWor.
        assertFalse(segmented.rangeEquals(4, PLAIN, 3, 5));
        // 8 + 5 runs past size 12, so the answer is false rather than an exception.
        assertFalse(segmented.rangeEquals(8, PLAIN, 8, 5));
        // This delegates to the segmented side's arrayRangeEquals, comparing elloWorld!! with
        // HelloWorld!.
        assertFalse(PLAIN.rangeEquals(0, segmented, 1, 11));
    }

    @Test
    public void writesItsSegmentsBackIntoABuffer() {
        Buffer target = new Buffer();
        // A plain two-byte string goes in first as one segment, so the segmented write must append
        // after it.
        PLAIN.substring(0, 2).write(target);
        new SegmentedByteString(threeSegments(), 12).write(target);

        assertEquals(14, target.size);
        // 2 + 12 bytes read back as one string prove the order and content of all four segments.
        assertEquals(new ByteString("HeHelloWorld!!".getBytes()), new SegmentedByteString(target, 14));
    }
}
