package buffer;

/**
 * How long a source may wait before it gives up.
 */
public class Timeout {
}
