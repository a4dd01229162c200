/*
 * Holds two byte arrays as an immutable pair, returning the same array references it was given.
 */
package unnamed;

public class ByteArrayPair {
    private final byte[] first;
    private final byte[] second;

    public ByteArrayPair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public final byte[] first() {
        return this.first;
    }

    public final byte[] second() {
        return this.second;
    }
}
