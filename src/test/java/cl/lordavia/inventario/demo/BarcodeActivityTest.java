/*
 * Drives the barcode screen under Robolectric. open() builds the activity and delivers the surface
 * callback by hand. One test pushes a synthetic preview frame holding an EAN-13 and waits for the
 * code to come back as the activity result. The other removes every camera and checks the fallback
 * dialog.
 */
package cl.lordavia.inventario.demo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** The camera screen as the host starts it: the surface appears, the camera opens, frames arrive. */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class BarcodeActivityTest {
    /** Robolectric's surface holder has no Surface for onResume to check, so the test stands in for the surface's arrival. */
    BarcodeActivity open() {
        BarcodeActivity activity = Robolectric.buildActivity(BarcodeActivity.class).create().start().postCreate(null).get();
        // Called by hand so the camera-opening path runs, and idling the main looper then runs
        // anything it posted.
        activity.surfaceCreated(activity.surface.getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test public void previewFrameWithAnEan13ReturnsIt() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo(); back.facing = Camera.CameraInfo.CAMERA_FACING_BACK; back.orientation = 90;
        // Registers one back-facing camera so that opening succeeds.
        ShadowCamera.addCameraInfo(0, back);
        BarcodeActivity activity = open();
        Camera.Size size = activity.camera.getParameters().getPreviewSize();
        BitMatrix code = new EAN13Writer().encode("780000000001", BarcodeFormat.EAN_13, size.width * 3 / 4, size.height / 2);
        // A preview buffer holds a full-size luminance plane followed by half as much chroma. Only
        // the luminance plane is drawn, with black bars centred on white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) for (int x = 0; x < size.width; x++) {
            int cx = x - (size.width - code.getWidth()) / 2, cy = y - (size.height - code.getHeight()) / 2;
            boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
            frame[y * size.width + x] = (byte) (black ? 0 : 255);
        }
        shadowOf(activity.camera).invokePreviewCallback(frame);
        // Polls for about five seconds, 250 times 20 ms, idling the looper each time so posted
        // results are delivered, until the activity finishes.
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The writer appends the check digit, so twelve digits go in and thirteen come back.
        assertEquals("7800000000016", shadowOf(activity).getResultIntent().getStringExtra("barcode"));
    }

    @Test public void noCameraShowsTheDialog() {
        // With no camera info, camera stays null and the manual-entry dialog is shown.
        ShadowCamera.clearCameraInfo();
        BarcodeActivity activity = open();
        assertNull(activity.camera);
        assertEquals("No pudimos abrir la cámara. Puedes escribir el código manualmente.", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
