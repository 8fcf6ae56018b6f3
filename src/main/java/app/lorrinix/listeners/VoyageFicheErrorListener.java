/*
 * Volley error callback for the voyage sheet: it dismisses the activity's loading dialog, then
 * shows the error message as a long toast.
 */
package app.lorrinix.listeners;

import android.widget.Toast;

import com.welteno.wictransapp.activities.VoyageFicheActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class VoyageFicheErrorListener implements Response.ErrorListener {
    public final VoyageFicheActivity activity;

    public VoyageFicheErrorListener(final VoyageFicheActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        this.activity.loadingDialog.dismiss();
        Toast.makeText(this.activity, error.getMessage(), Toast.LENGTH_LONG).show();
    }
}
