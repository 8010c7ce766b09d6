/*
 * Stand-in for the phone's camera device: one back camera, id "0", registered with Robolectric's
 * ShadowCameraManager, with the characteristics that CameraX and MainActivity.select read.
 */
package site.synoria.presets;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

final class BackCamera {
    static final Size[] SIZES = { new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240) };

    static CameraCharacteristics characteristics(boolean manualSensor, Float minFocus) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, manualSensor
            ? new int[]{ CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                         CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR }
            : new int[]{ CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE });
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100000L, 1000000000L));
        if (minFocus != null) s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocus);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            new Range[]{ new Range<>(5, 30), new Range<>(15, 30), new Range<>(30, 30) });
        // The map takes HAL formats: 0x21 (BLOB) is JPEG, 0x22 is PRIVATE, 0x23 is YUV_420_888.
        StreamConfigurationMapBuilder m = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[]{ 0x21, 0x22, 0x23 }) {
            for (Size size : SIZES) m.addOutputSize(format, size);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, m.build());
        return c;
    }

    static void register(CameraCharacteristics c) {
        CameraManager m = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(m).addCamera("0", c);
    }
}
