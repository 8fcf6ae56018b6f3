/*
 * Robolectric checks of four reusable pieces: the field-framed parcel archive round trip, the
 * snackbar helper's view and click wiring, the pulse drawable's animator lifecycle, and the byte
 * grid's text form. Each test builds its object directly and asserts on observable state rather
 * than on drawn pixels.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.indicator.BallPulseIndicator;
import app.parcel.ParcelArchive;
import app.qrcode.ByteMatrix;

import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.listener.SnackbarUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The first commit's own library pieces: parcel archive, snackbar helper, pulse drawable, byte grid. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void parcelArchiveReadsFieldsBackByIdAndMissesOnesOutOfStringOrder() {
        Parcel parcel = Parcel.obtain();
        ParcelArchive out = new ParcelArchive(parcel);
        // Each value is preceded by writeField with its id, and finishField closes the last field
        // before the parcel is read back.
        out.writeField(1);
        out.writeString("Dakar-Thies");
        out.writeField(2);
        out.writeInt(42);
        out.writeField(3);
        out.writeBoolean(true);
        out.writeField(9);
        out.writeByteArray(new byte[] {7, 8});
        out.writeField(10);
        out.writeString("after nine");
        out.finishField();

        parcel.setDataPosition(0);
        // The reader spans the whole parcel, from offset 0 to dataSize, and reuses the writer's
        // three method caches.
        ParcelArchive in = new ParcelArchive(parcel, 0, parcel.dataSize(), "", out.readMethods, out.writeMethods, out.methodClasses);
        assertTrue(in.skipToField(1));
        assertEquals("Dakar-Thies", in.readString());
        // Field 2 is passed over without reading its int, so skipToField has to move past unread
        // fields.
        assertTrue(in.skipToField(3));
        assertTrue(in.readBoolean());
        assertTrue(in.skipToField(9));
        assertEquals(8, in.readByteArray()[1]);
        // "10" sorts before "9": once past 9 the scan reports 10 as absent
        assertFalse(in.skipToField(10));
        parcel.recycle();
    }

    @Test
    public void snackbarShowsMessageAndActionUnderCoordinatorAndRefusesOrphanView() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.google.android.material.R.style.Theme_MaterialComponents_Light);
        CoordinatorLayout coordinator = new CoordinatorLayout(context);
        LinearLayout inner = new LinearLayout(context);
        coordinator.addView(inner);
        boolean[] clicked = {false};
        SnackbarUtils.show(inner, "Ticket enregistre", Snackbar.LENGTH_LONG, "OK", v -> clicked[0] = true, null);
        // Idling the main looper lets the snackbar's show run, which adds its view to the
        // coordinator.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // Child 0 is the wrapped layout, so the snackbar's view is expected as the coordinator's
        // second child.
        View bar = coordinator.getChildAt(1);
        assertNotNull(bar);
        TextView message = bar.findViewById(com.google.android.material.R.id.snackbar_text);
        TextView action = bar.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Ticket enregistre", message.getText().toString());
        assertEquals("OK", action.getText().toString());
        action.performClick();
        assertTrue(clicked[0]);

        try {
            // A fresh layout has no parent, so no coordinator or content frame is found and
            // Snackbar refuses it with IllegalArgumentException.
            SnackbarUtils.show(new LinearLayout(context), "x", Snackbar.LENGTH_SHORT, null, null, null);
            fail("a view with no suitable parent must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pulseDrawableStartsThreeAnimatorsDrawsAndStops() {
        BallPulseIndicator pulse = new BallPulseIndicator();
        // Bounds are set before start so drawBounds holds an 80 by 80 rect rather than the empty
        // shared one.
        pulse.setBounds(0, 0, 80, 80);
        pulse.start();
        // start creates the animators on its first call, three for this drawable, and starts each
        // of them.
        assertEquals(3, pulse.animators.size());
        for (ValueAnimator animator : pulse.animators) {
            assertTrue(animator.isStarted());
        }
        // Only the third animator's start delay, 360 ms, is checked.
        assertEquals(360, pulse.animators.get(2).getStartDelay());
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        // Drawing into a real bitmap checks that draw runs with live animator values without
        // throwing.
        pulse.draw(new Canvas(bitmap));
        // stop strips the update listeners and ends each started animator, so none reports started
        // afterwards.
        pulse.stop();
        for (ValueAnimator animator : pulse.animators) {
            assertFalse(animator.isStarted());
        }
    }

    @Test
    public void byteGridPrintsZeroOneAndBlankCells() {
        // Three columns by two rows; set and get take x first, then y.
        ByteMatrix grid = new ByteMatrix(3, 2);
        grid.set(1, 0, true);
        grid.set(2, 1, 5);
        assertEquals(1, grid.get(1, 0));
        // Each cell prints as a space and a digit for 0 or 1; the cell set to 5 prints as two
        // spaces, so row 1 reads " 0 0  ".
        assertEquals(" 0 1 0\n 0 0  \n", grid.toString());
    }
}
