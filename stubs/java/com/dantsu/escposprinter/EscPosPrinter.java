/*
 * Stand-in for the ESC/POS printer library (com.dantsu.escposprinter), which no registry here serves.
 * Written from the app's calls only. EscPosPrinter turns the app's formatted text into ESC/POS bytes
 * and sends them through its DeviceConnection:
 * - one printed line per "\n"; "[L]", "[C]", "[R]" start a column aligned left, centre or right.
 *   A line with n columns is cut into n equal slots of the characters per line, each column is
 *   aligned in its slot with spaces ("[L]Siege :12[R]Normal": left half, right half); text before
 *   the first tag is a left column. A column longer than its slot pushes the next ones right.
 * - <b>, <u>: bold (ESC E), underline (ESC -). <font size='normal|small|tall|wide|big|big-N'>:
 *   small is font B (ESC ! 1, 3/4 of a normal character's width), tall doubles the height, wide the
 *   width, big both, big-N (N = 2..8) makes characters N times as high and wide (GS !). Styles last
 *   until their closing tag or the end of the line, across columns.
 * - <qrcode size='N'>text</qrcode>: a QR code (GS ( k, model 2, error correction M) of N-dot modules
 *   (1..16, smaller when the symbol would not fit the paper), aligned as its column; the line's text
 *   around it prints on the next line.
 * - text is encoded in windows-1252 (code page 16 selected with ESC t), unknown characters as '?'.
 * Each print starts with ESC @ and ends with a 3-line feed and a partial cut (GS V 1). The printer
 * does not close its connection: one printer object may print several texts.
 */
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosPrinter {
    private static final Charset CHARSET = Charset.forName("windows-1252");
    private static final Pattern COLUMN = Pattern.compile("\\[([LCR])\\]");
    private static final Pattern TAG = Pattern.compile("<(/?)(b|u|font|qrcode)(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SIZE = Pattern.compile("size\\s*=\\s*['\"]?([\\w-]+)", Pattern.CASE_INSENSITIVE);
    private static final byte ESC = 0x1B, GS = 0x1D, LF = 0x0A;

    private final DeviceConnection connection;
    private final int widthDots;
    private final int charsPerLine;

    public EscPosPrinter(DeviceConnection connection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        if (connection == null) {
            throw new IllegalArgumentException("No printer connection");
        }
        this.connection = connection;
        this.widthDots = Math.round(printerWidthMM / 25.4f * printerDpi);
        this.charsPerLine = printerNbrCharactersPerLine;
    }

    /** Prints the formatted text (see the top of this file) and returns this printer. */
    public EscPosPrinter printFormattedText(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{ESC, '@', ESC, 't', 16}, 0, 5);
        String body = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        for (String line : body.split("\n", -1)) {
            printLine(out, line);
        }
        out.write(new byte[]{ESC, 'd', 3, GS, 'V', 1}, 0, 6);
        connection.write(out.toByteArray());
        connection.send();
        return this;
    }

    /** A piece of a column: text in one style, or a QR code (qrSize > 0). */
    private static final class Run {
        final String text;
        final String font;
        final boolean bold;
        final boolean underline;
        final int qrSize;

        Run(String text, String font, boolean bold, boolean underline, int qrSize) {
            this.text = text;
            this.font = font;
            this.bold = bold;
            this.underline = underline;
            this.qrSize = qrSize;
        }

        int big() { // big-N: N times as high and wide
            return font.startsWith("big-") ? Math.max(1, Math.min(8, parseInt(font.substring(4), 1))) : 1;
        }

        /** Width in normal characters. */
        double width() {
            if (qrSize > 0) {
                return 0;
            }
            double factor = "small".equals(font) ? 0.75 : "wide".equals(font) || "big".equals(font) ? 2 : big();
            return text.length() * factor;
        }

        /** ESC ! (font A/B), GS ! (height and width), ESC E (bold), ESC - (underline). */
        byte[] style() {
            int size = "tall".equals(font) ? 0x01 : "wide".equals(font) ? 0x10 : "big".equals(font) ? 0x11 : (big() - 1) * 0x11;
            return new byte[]{ESC, '!', (byte) ("small".equals(font) ? 1 : 0), GS, '!', (byte) size,
                    ESC, 'E', (byte) (bold ? 1 : 0), ESC, '-', (byte) (underline ? 1 : 0)};
        }
    }

    private static final byte[] PLAIN = new Run("", "normal", false, false, 0).style();

    private void printLine(ByteArrayOutputStream out, String line) {
        // split into columns: alignment letter + content
        List<Character> aligns = new ArrayList<>();
        List<List<Run>> columns = new ArrayList<>();
        Matcher m = COLUMN.matcher(line);
        int start = 0;
        char align = 'L';
        Deque<String> fonts = new ArrayDeque<>();
        boolean[] boldUnderline = new boolean[2];
        while (true) {
            boolean found = m.find();
            String content = line.substring(start, found ? m.start() : line.length());
            if (!found || start > 0 || !content.isEmpty()) {
                aligns.add(align);
                columns.add(runs(content, fonts, boldUnderline));
            }
            if (!found) {
                break;
            }
            align = m.group(1).charAt(0);
            start = m.end();
        }
        // QR codes first, each aligned as its column
        boolean hasText = false, hasQr = false;
        for (int c = 0; c < columns.size(); c++) {
            for (Run run : columns.get(c)) {
                if (run.qrSize > 0) {
                    qrCode(out, run.text, run.qrSize, aligns.get(c));
                    hasQr = true;
                } else {
                    hasText |= !run.text.isEmpty();
                }
            }
        }
        if (hasQr && !hasText) {
            return;
        }
        // text: each column aligned in its slot, padding in plain spaces
        double slot = (double) charsPerLine / columns.size();
        double cursor = 0;
        byte[] current = PLAIN;
        for (int c = 0; c < columns.size(); c++) {
            double width = 0;
            for (Run run : columns.get(c)) {
                width += run.width();
            }
            char a = aligns.get(c);
            double target = a == 'L' ? c * slot : a == 'R' ? (c + 1) * slot - width : c * slot + (slot - width) / 2;
            int spaces = (int) Math.floor(Math.max(0, target - cursor) + 1e-9);
            if (spaces > 0 && width > 0) {
                current = style(out, current, PLAIN);
                for (int i = 0; i < spaces; i++) {
                    out.write(' ');
                }
                cursor += spaces;
            }
            for (Run run : columns.get(c)) {
                if (run.qrSize == 0 && !run.text.isEmpty()) {
                    current = style(out, current, run.style());
                    byte[] bytes = run.text.getBytes(CHARSET);
                    out.write(bytes, 0, bytes.length);
                }
            }
            cursor += width;
        }
        style(out, current, PLAIN);
        out.write(LF);
    }

    /** Writes the wanted style's commands when it differs from the current one. */
    private static byte[] style(ByteArrayOutputStream out, byte[] current, byte[] wanted) {
        if (!Arrays.equals(current, wanted)) {
            out.write(wanted, 0, wanted.length);
        }
        return wanted;
    }

    /** Cuts a column's content into runs; fonts and boldUnderline carry the style across columns. */
    private static List<Run> runs(String content, Deque<String> fonts, boolean[] boldUnderline) {
        List<Run> runs = new ArrayList<>();
        Matcher m = TAG.matcher(content);
        int start = 0;
        while (m.find()) {
            String font = fonts.isEmpty() ? "normal" : fonts.peek();
            String tag = m.group(2).toLowerCase(Locale.ROOT);
            boolean closing = !m.group(1).isEmpty();
            String attributes = m.group(3) == null ? "" : m.group(3);
            if (tag.equals("qrcode") && !closing) {
                int end = content.toLowerCase(Locale.ROOT).indexOf("</qrcode>", m.end());
                runs.add(new Run(content.substring(start, m.start()), font, boldUnderline[0], boldUnderline[1], 0));
                String data = content.substring(m.end(), end < 0 ? content.length() : end);
                Matcher size = SIZE.matcher(attributes);
                int qrSize = size.find() ? parseInt(size.group(1), 1) : 1;
                if (!data.isEmpty()) {
                    runs.add(new Run(data, font, false, false, Math.max(1, qrSize)));
                }
                start = end < 0 ? content.length() : end + "</qrcode>".length();
                m.region(start, content.length());
                continue;
            }
            runs.add(new Run(content.substring(start, m.start()), font, boldUnderline[0], boldUnderline[1], 0));
            start = m.end();
            switch (tag) {
                case "b": boldUnderline[0] = !closing; break;
                case "u": boldUnderline[1] = !closing; break;
                case "font":
                    if (closing) {
                        fonts.poll();
                    } else {
                        Matcher size = SIZE.matcher(attributes);
                        fonts.push(size.find() ? size.group(1).toLowerCase(Locale.ROOT) : "normal");
                    }
                    break;
                default: // a stray </qrcode>
            }
        }
        runs.add(new Run(content.substring(start), fonts.isEmpty() ? "normal" : fonts.peek(), boldUnderline[0], boldUnderline[1], 0));
        return runs;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void qrCode(ByteArrayOutputStream out, String data, int moduleDots, char align) {
        int size = Math.min(16, moduleDots);
        try { // the symbol and its 4-module quiet zones must fit the paper
            int modules = Encoder.encode(data, ErrorCorrectionLevel.M).getVersion().getDimensionForVersion() + 8;
            size = Math.max(1, Math.min(size, widthDots / modules));
        } catch (WriterException e) {
            throw new IllegalArgumentException("Text too long for a QR code: " + data, e);
        }
        byte[] bytes = data.getBytes(CHARSET);
        int storeLength = bytes.length + 3;
        out.write(new byte[]{ESC, 'a', (byte) (align == 'L' ? 0 : align == 'C' ? 1 : 2),
                GS, '(', 'k', 4, 0, 49, 65, 50, 0,            // model 2
                GS, '(', 'k', 3, 0, 49, 67, (byte) size,      // module size in dots
                GS, '(', 'k', 3, 0, 49, 69, 49,               // error correction M
                GS, '(', 'k', (byte) (storeLength % 256), (byte) (storeLength / 256), 49, 80, 48}, 0, 36);
        out.write(bytes, 0, bytes.length);
        out.write(new byte[]{GS, '(', 'k', 3, 0, 49, 81, 48, LF, ESC, 'a', 0}, 0, 12); // print, back to left
    }
}
