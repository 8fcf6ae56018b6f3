/*
 * Dialog click handler that does nothing on a click and does not keep the activity it is given.
 */
package app.lorrinix.listeners;

import android.content.DialogInterface;

import com.welteno.wictransapp.activities.BagageCreerActivity;

public class BagageCancelListener implements DialogInterface.OnClickListener {
    public BagageCancelListener(final BagageCreerActivity activity) {
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }
}
