package site.synoria.presets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void opensScreenWithChipsAndButtons() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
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
        BackCamera.register(BackCamera.characteristics(true, 5f));
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertArrayEquals(new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
            shadowOf(a).getLastRequestedPermission().requestedPermissions);
        a.onRequestPermissionsResult(1, new String[0], new int[]{ PackageManager.PERMISSION_DENIED });
        assertEquals("Camera permission is needed.", a.status.getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(1, new String[0], new int[]{ PackageManager.PERMISSION_GRANTED });
        await(() -> a.cam != null);
        assertNotNull(a.status.getText().toString(), a.cam);
    }
}
