package app.lorrinix.listeners;

import android.widget.Toast;

import com.welteno.wictransapp.activities.VoyageFicheActivity;

import d.a.b.p;
import d.a.b.t;

/**
 * Closes the loading dialog and toasts the error message.
 */
public class VoyageFicheErrorListener implements p.a_2 {
    public final VoyageFicheActivity activity;

    public VoyageFicheErrorListener(final VoyageFicheActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(final t error) {
        this.activity.loadingDialog.dismiss();
        Toast.makeText(this.activity, error.getMessage(), 1).show();
    }
}
