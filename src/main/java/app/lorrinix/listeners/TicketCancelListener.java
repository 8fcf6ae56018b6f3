/*
 * Dialog click handler that does nothing on a click and does not keep the activity it is given.
 */
package app.lorrinix.listeners;

import android.content.DialogInterface;

import com.welteno.wictransapp.activities.TicketCreerActivity;

public class TicketCancelListener implements DialogInterface.OnClickListener {
    public TicketCancelListener(final TicketCreerActivity activity) {
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }
}
