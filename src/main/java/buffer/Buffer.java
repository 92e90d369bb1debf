package buffer;

/**
 * Bytes held in a circular list of segments.
 */
public final class Buffer {
  /** The first segment, or null when the buffer is empty. */
  Segment head;

  /** The number of bytes held. */
  long size;
}
