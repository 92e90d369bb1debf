/*
 * Presents the bytes of a buffer's segments as one immutable string by holding references to the
 * segments' backing arrays rather than copying them. The constructor walks the buffer's segment
 * list twice: first to count the segments that cover byteCount, then to fill segments and
 * directory and mark each segment shared. getByte and both range comparisons find a segment by
 * binary search over the first half of directory. Most text and transform methods flatten to a
 * contiguous ByteString first, and write hands the same arrays back to another buffer as new
 * segments.
 */
package buffer;

import java.util.Arrays;

/**
 * An immutable byte string composed of segmented byte arrays.
 */
final class SegmentedByteString extends ByteString {
  /**
   * The byte arrays of the segments, in order.
   */
  final transient byte[][] segments;

  /**
   * The cumulative end offset of each segment, followed by the start position of each segment
   * within its byte array.
   */
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
    // The base gets no contiguous array; the overrides below read from segments and directory
    // instead.
    super(null);

    // Checks byteCount against buffer.size before the walks below, which stop only once offset
    // reaches byteCount.
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    // Count the segments needed to hold byteCount bytes.
    int offset = 0;
    int segmentCount = 0;
    // The first pass only counts segments; the last one counted may be only partly used.
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos");
      }
      offset += s.limit - s.pos;
      segmentCount++;
    }

    this.segments = new byte[segmentCount][];
    this.directory = new int[segmentCount * 2];

    offset = 0;
    segmentCount = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentCount] = s.data;
      offset += s.limit - s.pos;
      // Clamps the last segment's end to byteCount. For example, segments of 5 and 8 readable
      // bytes with byteCount 10 give ends 5 and 10, not 5 and 13.
      if (offset > byteCount) {
        offset = byteCount;
      }
      directory[segmentCount] = offset;
      // The second half of directory stores where each segment's bytes start in its array, since a
      // segment may begin past index 0.
      directory[segments.length + segmentCount] = s.pos;

      // The arrays are now referenced by this string as well, so the segment is flagged as shared.
      s.shared = true;
      segmentCount++;
    }
  }

  /** Returns the segment that contains the byte at {@code pos}. */
  private int segmentIndex(int pos) {
    // Searches for pos + 1 among the cumulative ends, which gives the first segment whose end
    // exceeds pos. With ends [5, 10], pos 4 finds 5 at index 0; pos 5 searches 6, is not found,
    // and the insertion point decodes to segment 1.
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i < 0 ? ~i : i;
  }

  private ByteString toByteString() {
    return new ByteString(toByteArray());
  }

  @Override public String base64() {
    return toByteString().base64();
  }

  @Override public String hex() {
    return toByteString().hex();
  }

  @Override public ByteString toAsciiLowercase() {
    return toByteString().toAsciiLowercase();
  }

  @Override public ByteString toAsciiUppercase() {
    return toByteString().toAsciiUppercase();
  }

  @Override public byte[] toByteArray() {
    byte[] result = new byte[directory[segments.length - 1]];
    int segmentOffset = 0;
    int segmentCount = segments.length;
    for (int s = 0; s < segmentCount; s++) {
      int pos = directory[segmentCount + s];
      int limit = directory[s];
      // Copies limit - segmentOffset bytes, which is this segment's length within the string,
      // starting from its recorded start in the array.
      System.arraycopy(segments[s], pos, result, segmentOffset, limit - segmentOffset);
      segmentOffset = limit;
    }
    return result;
  }

  @Override public byte getByte(int pos) {
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int segment = segmentIndex(pos);
    // segmentOffset is where this segment begins in the string's own coordinates.
    int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
    int[] directory = this.directory;
    byte[][] segments = this.segments;
    // With ends [5, 10] and starts [2, 0], pos 7 falls in segment 1, so the index is 7 - 5 + 0 =
    // 2.
    return segments[segment][pos - segmentOffset + directory[segments.length + segment]];
  }

  @Override public int size() {
    return directory[segments.length - 1];
  }

  @Override public String utf8() {
    return toByteString().utf8();
  }

  @Override public String toString() {
    return toByteString().toString();
  }

  @Override public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o instanceof ByteString) {
      ByteString that = (ByteString) o;
      return that.size() == size()
          && rangeEquals(0, that, 0, size());
    } else {
      return false;
    }
  }

  @Override public int hashCode() {
    int result = hash;
    // The hash is cached in the inherited field; a contents hash that is really 0 is recomputed on
    // every call.
    return result != 0 ? result : (hash = Arrays.hashCode(toByteArray()));
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override public ByteString toAsciiLowercaseCopy() {
    return toByteString().toAsciiLowercaseCopy();
  }

  @Override public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    // A range that falls outside this string returns false instead of throwing.
    if (offset < 0 || offset > size() - byteCount) return false;

    // Compare segment by segment, starting at the segment that holds offset.
    int s = segmentIndex(offset);
    while (byteCount > 0) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      // The expression reduces to directory[s] - offset, the bytes left in segment s from offset,
      // capped by byteCount.
      int stepSize = Math.min(byteCount, directory[s] - segmentOffset + segmentOffset - offset);
      // Delegates to other's arrayRangeEquals, so other may itself be segmented.
      if (!other.arrayRangeEquals(otherOffset, segments[s],
        offset - segmentOffset + directory[segments.length + s], stepSize)) {
        return false;
      }

      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
      s++;
    }
    return true;
  }

  @Override public boolean arrayRangeEquals(
      int offset, byte[] other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    int s = segmentIndex(offset);
    while (byteCount > 0) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      int stepSize = Math.min(byteCount, directory[s] - segmentOffset + segmentOffset - offset);
      if (!Util.arrayRangeEquals(segments[s],
          offset - segmentOffset + directory[segments.length + s],
          other, otherOffset, stepSize)) {
        return false;
      }

      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
      s++;
    }
    return true;
  }

  @Override void write(Buffer buffer) {
    int offset = 0;
    int segmentCount = segments.length;
    for (int s = 0; s < segmentCount; s++) {
      int pos = directory[segmentCount + s];
      int limit = directory[s];
      // The new segment's limit is pos plus this segment's length in the string (limit - offset).
      Segment segment = new Segment(segments[s], pos, pos + limit - offset, true, false);
      if (buffer.head == null) {
        // The first segment forms a circular list with itself.
        buffer.head = segment.prev = segment.next = segment;
      } else {
        // head.prev is the tail of the circular list, so later segments are pushed from there.
        buffer.head.prev.push(segment);
      }
      offset = limit;
    }
    // offset now equals the total byte count written.
    buffer.size += offset;
  }
}
