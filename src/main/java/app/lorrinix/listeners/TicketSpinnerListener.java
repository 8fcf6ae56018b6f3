/*
 * Builds the itinerary string for a ticket from the destination spinner: a real choice is stored
 * on the activity as the session position, a dash and the chosen label, then shown as a toast and
 * logged.
 */
package app.lorrinix.listeners;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.welteno.wictransapp.activities.TicketCreerActivity;

import app.voyage.data.SessionStore;

public class TicketSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final TicketCreerActivity activity;

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // position 0 is not a real choice
        if (position > 0) {
            final Spinner spinner = this.activity.destinationSpinner;
            // Reads the label from destinationSpinner's current selection rather than from the
            // position parameter.
            this.activity.itinerary = spinner.getItemAtPosition(spinner.getSelectedItemPosition()).toString();
            // With SessionStore.position 2 and the label "X", itinerary becomes "2-X". Picking
            // position 0 later keeps the previous value, as does onNothingSelected.
            this.activity.itinerary = SessionStore.position + "-" + this.activity.itinerary;
            Toast.makeText(this.activity.getApplicationContext(), this.activity.itinerary, Toast.LENGTH_LONG).show();
            Log.e("WICTRANSAPP", this.activity.itinerary);
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

    public TicketSpinnerListener(final TicketCreerActivity activity) {
        this.activity = activity;
    }
}
