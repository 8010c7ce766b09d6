/*
 * Drives MainActivity under Robolectric against the BackCamera setup and checks its fields, status
 * text, toasts and the Camera2 capture options it applies through CameraX. Most tests register
 * characteristics, grant CAMERA, launch the activity, then poll the main looper until asynchronous
 * camera start has posted its result. Registration and permission must come before setupActivity,
 * since the activity reads both at launch. CameraX's process-wide provider is shut down after each
 * test so the next one binds anew.
 */
package site.synoria.presets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Range;
import android.widget.TextView;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.lifecycle.ProcessCameraProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Installs BackCamera.Profiles so CamcorderProfile.getAll is answered from the registered profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackCamera.Profiles.class)
public class MainActivityTest {
    /**
     * Polls at most 500 times, idling the main looper and sleeping 10 ms, so about 5 s plus idle
     * time; on timeout it just returns and the caller's next assertion fails.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** CameraX keeps one provider per process; each test starts from a fresh one. */
    @After
    public void shutDownCameraX() throws Exception {
        // Blocks on both futures so shutdown is complete before the next test's setup.
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().shutdown().get();
    }

    /** Launches MainActivity with CAMERA granted and waits until start has finished. */
    static MainActivity started(CameraCharacteristics c) throws Exception {
        // A null argument skips registration, so a test can register its own photo-only camera
        // first, or none at all.
        if (c != null) BackCamera.register(c, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // Non-empty status marks that start has finished, whether it succeeded or reported an
        // error.
        await(() -> a.status.getText().length() > 0);
        return a;
    }

    /**
     * Reads the Camera2 options currently set on the bound camera; a.cam must be non-null.
     */
    static CaptureRequestOptions options(MainActivity a) {
        return Camera2CameraControl.from(a.cam.getCameraControl()).getCaptureRequestOptions();
    }

    @Test
    public void startsCameraWithGhostWatch() throws Exception {
        // Manual sensor and a 5 diopter focus limit let the preset set ISO, shutter and infinity
        // focus directly.
        MainActivity a = started(BackCamera.characteristics(true, 5f));
        assertNotNull(a.cam);
        assertNotNull(a.vc);
        assertTrue(a.rec.isEnabled());
        assertTrue(a.info.getText().toString().startsWith("Ghost Watch: "));
        assertTrue(a.status.getText().toString(), a.status.getText().toString()
            .contains("ISO 3200 (phone max), shutter 1/4 s \u00b7 Focus locked at infinity"));
        // 3200 is the top of the sensitivity range from characteristics.
        assertEquals(Integer.valueOf(3200), options(a).getCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY));
    }

    @Test
    public void bindsPhotoAloneWithoutVideoProfiles() throws Exception {
        // Registered without video so getAll returns null and no VideoCapture is bound.
        BackCamera.register(BackCamera.characteristics(true, 5f), false);
        MainActivity a = started(null);
        assertNotNull(a.cam);
        assertNull(a.vc);
        assertFalse(a.rec.isEnabled());
    }

    @Test
    public void videoTapFlipsToStopAndReportsFinalize() throws Exception {
        MainActivity a = started(BackCamera.characteristics(true, 5f));
        a.rec.performClick();
        assertEquals("\u23f9 Stop", a.rec.getText().toString());
        // Waits for the asynchronous finalize event, which posts the toast.
        await(() -> ShadowToast.getLatestToast() != null);
        // Robolectric's MediaCodec takes no input surface, so the stand-in's encoder fails and the
        // Finalize event carries ERROR_RECORDER_ERROR (7).
        assertEquals("Video failed (7)", ShadowToast.getTextOfLatestToast());
        // The failed recording finalized by itself, so the toggle is free again.
        assertEquals("\u23fa Video", a.rec.getText().toString());
        assertNull(a.recording);
        // A second start and explicit stop check that the toggle still cycles after the failure.
        a.rec.performClick();
        assertEquals("\u23f9 Stop", a.rec.getText().toString());
        a.rec.performClick();
        assertEquals("\u23fa Video", a.rec.getText().toString());
    }

    @Test
    public void showsCameraErrorWithoutBackCamera() throws Exception {
        // With no camera registered, start fails and the status reports the error.
        MainActivity a = started(null);
        assertTrue(a.status.getText().toString(), a.status.getText().toString().startsWith("Camera error: "));
    }

    @Test
    public void chipTapAppliesPresetOrAutoExposureFallback() throws Exception {
        // No manual sensor and no minimum focus distance force both fallbacks.
        MainActivity a = started(BackCamera.characteristics(false, null));
        a.chips.getChildAt(1).performClick();
        assertTrue(a.info.getText().toString().startsWith("Star Watch: "));
        String st = a.status.getText().toString();
        // +2.0 EV is the largest compensation, 6 steps of 1/3 EV.
        assertTrue(st, st.contains("using auto exposure +2.0 EV instead \u00b7 Fixed-focus lens; can't set infinity"));
        assertEquals(new Range<>(5, 30), options(a).getCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        // The third chip switches to (15, 30) and continuous-picture autofocus, showing that
        // options follow each chip tap.
        a.chips.getChildAt(2).performClick();
        assertEquals(new Range<>(15, 30), options(a).getCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE),
            options(a).getCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void manualClampReportsPhoneLimit() throws Exception {
        CameraCharacteristics c = BackCamera.characteristics(true, 5f);
        // The exposure maximum drops to 100000000 ns = 0.1 s, so a longer preset shutter clamps to
        // 1/10 s.
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100000L, 100000000L));
        MainActivity a = started(c);
        assertTrue(a.status.getText().toString(), a.status.getText().toString()
            .contains("ISO 3200 (phone max), shutter 1/10 s (phone limit)"));
    }

    @Test
    public void fmtPrintsSecondsOrReciprocal() {
        // 500000000 ns is at least a tenth of a second and prints as seconds; 8000000 ns prints as
        // 1/(1000000000 / 8000000) = 1/125 s.
        assertEquals("0.5 s", MainActivity.fmt(500000000));
        assertEquals("1/125 s", MainActivity.fmt(8000000));
    }

    @Test
    public void opensScreenWithChipsAndButtons() {
        // No camera or permission here, so only the layout built at creation is checked.
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // The header is the first child of the container that holds info.
        TextView header = (TextView) ((android.view.ViewGroup) a.info.getParent()).getChildAt(0);
        assertEquals("Synoria Camera Presets", header.getText().toString());
        assertEquals(10, a.chips.getChildCount());
        assertEquals("Ghost Watch", ((TextView) a.chips.getChildAt(0)).getText().toString());
        assertEquals("Indoor No Flash", ((TextView) a.chips.getChildAt(9)).getText().toString());
        assertEquals("\ud83d\udcf7 Photo", a.shot.getText().toString());
        assertEquals("\u23fa Video", a.rec.getText().toString());
    }

    @Test
    public void asksForCameraAndStartsOnGrant() throws Exception {
        // Without a prior grant, the activity requests CAMERA and RECORD_AUDIO together at launch.
        BackCamera.register(BackCamera.characteristics(true, 5f), true);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertArrayEquals(new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
            shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // A denied first result leaves no camera and shows the permission message.
        a.onRequestPermissionsResult(1, new String[0], new int[]{ PackageManager.PERMISSION_DENIED });
        assertEquals("Camera permission is needed.", a.status.getText().toString());
        // The grant must exist in the shadow app before the granted result, so that start passes
        // its permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(1, new String[0], new int[]{ PackageManager.PERMISSION_GRANTED });
        await(() -> a.cam != null);
        assertNotNull(a.status.getText().toString(), a.cam);
    }
}
