package d.d.c.d.b;

/**
 * Holds two byte arrays as given, kept by reference, not copied.
 */
public final class a_2 {
    public final byte[] a;
    public final byte[] b;

    public a_2(byte[] first, byte[] second) {
        this.a = first;
        this.b = second;
    }
}
