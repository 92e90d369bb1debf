package buffer;

/**
 * A slice of a byte array in a circular, doubly linked list of segments.
 */
final class Segment {
  final byte[] data;

  /** The next byte to read. */
  int pos;

  /** The first byte free for writing. */
  int limit;

  /** True when other segments or byte strings use the same data. */
  boolean shared;

  /** True when this segment owns data and may append to it. */
  boolean owner;

  Segment next;
  Segment prev;

  Segment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
    this.data = data;
    this.pos = pos;
    this.limit = limit;
    this.shared = shared;
    this.owner = owner;
  }

  /** Inserts segment after this one in the list and returns it. */
  Segment push(Segment segment) {
    // This segment must already be in a ring, with next not null. next is copied into segment.next
    // before it is overwritten.
    segment.prev = this;
    segment.next = next;
    next.prev = segment;
    next = segment;
    return segment;
  }
}
