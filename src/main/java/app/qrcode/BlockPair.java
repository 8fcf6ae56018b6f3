/*
 * Pairs one block's data bytes with its error-correction bytes, kept as passed.
 */
package app.qrcode;

public final class BlockPair {
    public final byte[] dataBytes;
    public final byte[] errorCorrectionBytes;

    public BlockPair(byte[] first, byte[] second) {
        this.dataBytes = first;
        this.errorCorrectionBytes = second;
    }
}
