/*
 * Ties the camera preview to the surface lifecycle: the camera source starts into the preview
 * surface when the surface is created and the camera permission is held, and stops when the
 * surface is destroyed. Size and format changes are ignored.
 */
package app.lorrinix.listeners;

import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welteno.wictransapp.activities.ScannedBarcodeActivity;

import java.io.IOException;

public class ScannerSurfaceCallback implements SurfaceHolder.Callback {
    public final ScannedBarcodeActivity activity;

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
    }

    public ScannerSurfaceCallback(final ScannedBarcodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        try {
            // start the camera only once the permission is granted, otherwise ask for it
            if (ContextCompat.checkSelfPermission(this.activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                // Starts into cameraSurface's own holder rather than the holder passed in.
                this.activity.cameraSource.start(this.activity.cameraSurface.getHolder());
            }
            else {
                // The answer comes back to the activity's permission result callback with request
                // code 201; nothing here starts the camera after a grant.
                ActivityCompat.requestPermissions(this.activity, new String[] { "android.permission.CAMERA" }, 201);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this.activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Called whether or not the camera was started on creation.
        this.activity.cameraSource.stop();
    }
}
