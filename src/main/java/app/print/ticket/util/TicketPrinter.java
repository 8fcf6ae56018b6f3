package app.print.ticket.util;

import android.content.Context;
import android.widget.Toast;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;

/**
 * Print mode 1: prints formatted receipts on the first paired Bluetooth printer, with the same
 * printer settings as the USB path (203 dpi, 48 mm, 32 characters a line).
 */
public final class TicketPrinter {

    private TicketPrinter() {
    }

    /**
     * Prints one text; false when no printer is paired or the printing fails.
     */
    public static boolean print(String text) {
        try {
            // Only the first paired device is used; any others are never tried.
            BluetoothConnection connection = BluetoothPrintersConnections.selectFirstPaired();
            if (connection == null) {
                return false;
            }
            // 203 dpi, 48 mm printable width, 32 characters a line; the text carries the library's
            // formatting tags.
            new EscPosPrinter(connection, 203, 48f, 32).printFormattedText(text);
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }

    /**
     * Prints each text in turn; false when one of them could not be printed.
     */
    public static boolean print(String[] texts) {
        // An empty array prints nothing and counts as success.
        boolean printed = true;
        for (String text : texts) {
            // &= does not short-circuit, so every text is still tried after one fails.
            printed &= print(text);
        }
        return printed;
    }

    /**
     * Prints each text in turn and reports a failure on the context.
     */
    public static void print(String[] texts, Context context) {
        if (!print(texts)) {
            // The same message is shown whatever made printing fail.
            showMessage(context, "Impression impossible : aucune imprimante Bluetooth disponible");
        }
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
