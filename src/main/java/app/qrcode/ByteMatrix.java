/*
 * Fixed-size grid of bytes stored row by row, read and written by column and row, and printable as
 * text with one row per line.
 */
package app.qrcode;

public final class ByteMatrix {
    /**
     * Rows of cells: a[y][x], height rows of width bytes each.
     */
    public final byte[][] a;
    /**
     * Width, the column count.
     */
    public final int b;
    /**
     * Height, the row count.
     */
    public final int c;

    public ByteMatrix(final int width, final int height) {
        this.a = new byte[height][width];
        this.b = width;
        this.c = height;
    }

    /**
     * Column first, row second; an index out of range throws ArrayIndexOutOfBoundsException.
     */
    public byte get(final int x, final int y) {
        return this.a[y][x];
    }

    public void set(final int x, final int y, final int value) {
        // Only the low 8 bits are kept: 256 becomes 0 and 255 becomes -1, which toString prints as
        // a blank.
        this.a[y][x] = (byte)value;
    }

    public void set(final int x, final int y, final boolean value) {
        // true stores 1 and false stores 0, the two values toString prints as digits.
        this.a[y][x] = (byte)(value ? 1 : 0);
    }

    @Override
    public String toString() {
        // Two characters per cell plus two; the row newlines go beyond this, so for 21 by 21 the
        // text takes 903 characters and the builder grows.
        final StringBuilder builder = new StringBuilder(2 * this.b * this.c + 2);
        int row = 0;
        final int rows = this.c;
        while (row < rows) {
            final byte[] rowBytes = this.a[row];
            int column = 0;
            while (column < this.b) {
                final byte cell = rowBytes[column];
                // 0 and 1 are printed, any other value is left blank
                builder.append((cell == 0) ? " 0" : ((cell == 1) ? " 1" : "  "));
                ++column;
            }
            builder.append('\n');
            ++row;
        }
        return builder.toString();
    }
}
