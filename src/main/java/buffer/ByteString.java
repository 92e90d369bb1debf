package buffer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * An immutable sequence of bytes.
 */
public class ByteString {
  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  final byte[] data;
  /**
   * Cached hashCode. 0 means not yet computed, so data whose hash is 0 is hashed again on every
   * call.
   */
  transient int hash;

  ByteString(byte[] data) {
    this.data = data;
  }

  public String base64() {
    return Base64.getEncoder().encodeToString(data);
  }

  public String hex() {
    // Two hex digits per byte: 3 bytes give 6 chars.
    char[] result = new char[data.length * 2];
    int c = 0;
    for (byte b : data) {
      // The mask drops the sign bits that >> copies in from negative bytes: (byte) 0xA5 gives "a"
      // then "5".
      result[c++] = HEX_DIGITS[(b >> 4) & 0xf];
      result[c++] = HEX_DIGITS[b & 0xf];
    }
    return new String(result);
  }

  /** Returns this byte string with A to Z lowered, or itself when nothing changes. */
  public ByteString toAsciiLowercase() {
    ByteString lower = toAsciiLowercaseCopy();
    // Returning this when nothing changed lets callers test with == whether anything was lowered.
    return lower.equals(this) ? this : lower;
  }

  /** Returns a new byte string with A to Z lowered. */
  public ByteString toAsciiLowercaseCopy() {
    byte[] lowered = data.clone();
    for (int i = 0; i < lowered.length; i++) {
      // Bytes at or above 0x80 are negative as Java bytes, so only ASCII A to Z change.
      if (lowered[i] >= 'A' && lowered[i] <= 'Z') lowered[i] += 'a' - 'A';
    }
    return new ByteString(lowered);
  }

  /** Returns this byte string with a to z raised, or itself when nothing changes. */
  public ByteString toAsciiUppercase() {
    byte[] raised = data.clone();
    for (int i = 0; i < raised.length; i++) {
      if (raised[i] >= 'a' && raised[i] <= 'z') raised[i] -= 'a' - 'A';
    }
    return Arrays.equals(raised, data) ? this : new ByteString(raised);
  }

  public byte[] toByteArray() {
    return data.clone();
  }

  public byte getByte(int pos) {
    return data[pos];
  }

  public int size() {
    return data.length;
  }

  public String utf8() {
    return new String(data, StandardCharsets.UTF_8);
  }

  @Override public String toString() {
    return "[size=" + size() + " hex=" + hex() + "]";
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    // The other side compares against this array, so a subclass with its own layout compares
    // correctly from either side.
    return o instanceof ByteString
        && ((ByteString) o).size() == data.length
        && ((ByteString) o).arrayRangeEquals(0, data, 0, data.length);
  }

  @Override public int hashCode() {
    int result = hash;
    return result != 0 ? result : (hash = Arrays.hashCode(data));
  }

  public ByteString substring(int beginIndex, int endIndex) {
    if (beginIndex < 0 || endIndex > data.length || endIndex < beginIndex) {
      throw new IllegalArgumentException("begin=" + beginIndex + " end=" + endIndex + " size=" + data.length);
    }
    // The whole range returns this without copying. Any other range copies.
    if (beginIndex == 0 && endIndex == data.length) return this;
    return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
  }

  /** True when byteCount bytes of this at offset equal those of other at otherOffset. */
  public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    // Delegated to other, so a subclass of other reads its own bytes.
    return other.arrayRangeEquals(otherOffset, data, offset, byteCount);
  }

  public boolean arrayRangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    // Out-of-range offsets give false rather than an exception. The subtraction form avoids int
    // overflow of offset plus byteCount.
    return offset >= 0 && offset <= data.length - byteCount
        && otherOffset >= 0 && otherOffset <= other.length - byteCount
        && Util.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
  }

  /** Appends these bytes to buffer as one shared segment. */
  void write(Buffer buffer) {
    // Marked shared and not owner, so the buffer must never append into data, which this immutable
    // byte string still holds.
    Segment segment = new Segment(data, 0, data.length, true, false);
    if (buffer.head == null) {
      // An empty buffer gets a one-segment ring that points at itself.
      buffer.head = segment.prev = segment.next = segment;
    } else {
      // head.prev is the tail, so pushing after it appends at the end.
      buffer.head.prev.push(segment);
    }
    buffer.size += data.length;
  }
}
