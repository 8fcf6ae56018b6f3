package app.lorrinix.listeners;

import android.widget.Toast;

import com.welteno.wictransapp.activities.BagageCreerActivity;

import d.a.b.p;
import d.a.b.t;

/**
 * Shows the request error message as a long toast.
 */
public class BagageErrorListener implements p.a_2 {
    public final BagageCreerActivity activity;

    public BagageErrorListener(final BagageCreerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(final t error) {
        Toast.makeText(this.activity.getApplicationContext(), error.getMessage(), 1).show();
    }
}
