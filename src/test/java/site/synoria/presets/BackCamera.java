/*
 * Stand-in for the phone's camera device: one back camera, id "0", registered with Robolectric's
 * ShadowCameraManager, with the characteristics that CameraX and MainActivity.select read.
 */
package site.synoria.presets;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.EncoderProfiles;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Builds camera characteristics for one back-facing camera and installs them, and optionally a
 * 1080p camcorder profile and an AVC encoder, in Robolectric's shadow camera manager, profile
 * table and codec list. These are global per test environment. characteristics only builds the
 * object, which callers may still adjust before passing it to register, and register must run
 * before the activity starts. Profiles turns the profile that register added into the
 * EncoderProfiles answer for getAll, so both lookups see the same 1080p data.
 */
final class BackCamera {
    /**
     * Largest first, and 1920x1080 equals the active array set below, so the full-sensor size is
     * among the outputs.
     */
    static final Size[] SIZES = { new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240) };

    /**
     * manualSensor decides whether MANUAL_SENSOR is advertised; a null minFocus leaves
     * LENS_INFO_MINIMUM_FOCUS_DISTANCE unset entirely, which the tests pair with the "Fixed-focus
     * lens" message.
     */
    static CameraCharacteristics characteristics(boolean manualSensor, Float minFocus) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        // Tests pass false here to reach the auto-exposure fallback instead of manual ISO and
        // shutter.
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, manualSensor
            ? new int[]{ CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                         CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR }
            : new int[]{ CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE });
        // ISO tops out at 3200, and exposure runs from 100000 ns (0.1 ms) to 1000000000 ns (1 s);
        // the tests expect ISO 3200 as the phone max.
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100000L, 1000000000L));
        if (minFocus != null) s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocus);
        // With range -6..6 and step 1/3, the largest compensation is 6 × 1/3 = +2.0 EV, the figure
        // the fallback test expects.
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        // The tests expect presets to pick (5, 30) and (15, 30) from this list, so changing it
        // changes their asserted ranges.
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            new Range[]{ new Range<>(5, 30), new Range<>(15, 30), new Range<>(30, 30) });
        // The map takes HAL formats: 0x21 (BLOB) is JPEG, 0x22 is PRIVATE, 0x23 is YUV_420_888.
        StreamConfigurationMapBuilder m = StreamConfigurationMapBuilder.newBuilder();
        // Every format gets every size: 3 formats × 4 sizes = 12 output entries.
        for (int format : new int[]{ 0x21, 0x22, 0x23 }) {
            for (Size size : SIZES) m.addOutputSize(format, size);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, m.build());
        return c;
    }

    /** Registers the camera as "0"; with video, it also gets a 1080p H.264/AAC encoder profile. */
    static void register(CameraCharacteristics c, boolean video) {
        // The camera id "0" matches camera 0 in addProfile below and the integer that
        // Profiles.getAll parses from the id.
        CameraManager m = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(m).addCamera("0", c);
        // Without video, neither a profile nor an encoder exists, so getAll returns null.
        if (!video) return;
        // Arguments: duration 10, quality, MPEG-4 container, H.264, 8000000 bit/s, 30 fps,
        // 1920x1080, AAC, 96000 bit/s, 44100 Hz, 1 channel.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
            10, CamcorderProfile.QUALITY_1080P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
            8000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        // The encoder accepts surface input and a 1920x1080 AVC format, matching the 1080p profile
        // above.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{ level })
                .setColorFormats(new int[]{ MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface }).build()).build());
    }

    /** The platform's getAll, answered from the profile that register added (null without one). */
    @Implements(CamcorderProfile.class)
    public static class Profiles extends ShadowCamcorderProfile {
        /**
         * Shadows the static method for every CamcorderProfile call once the test class lists
         * Profiles in its Config.
         */
        @Implementation
        protected static EncoderProfiles getAll(String id, int quality) {
            // Any id that is not a decimal integer throws NumberFormatException here.
            int camera = Integer.parseInt(id);
            if (!CamcorderProfile.hasProfile(camera, quality)) return null;
            CamcorderProfile p = CamcorderProfile.get(camera, quality);
            // Built by reflection because these constructors are not public SDK API; the arguments
            // follow the CamcorderProfile fields: codec, width, height, frame rate, bit rate.
            EncoderProfiles.VideoProfile video = ReflectionHelpers.callConstructor(EncoderProfiles.VideoProfile.class,
                from(int.class, p.videoCodec), from(int.class, p.videoFrameWidth), from(int.class, p.videoFrameHeight),
                from(int.class, p.videoFrameRate), from(int.class, p.videoBitRate), from(int.class, -1));
            // Here channels come before sample rate, unlike the order in createProfile, so with
            // register's profile this is AAC, 1, 44100, 96000.
            EncoderProfiles.AudioProfile audio = ReflectionHelpers.callConstructor(EncoderProfiles.AudioProfile.class,
                from(int.class, p.audioCodec), from(int.class, p.audioChannels), from(int.class, p.audioSampleRate),
                from(int.class, p.audioBitRate), from(int.class, -1));
            // One video and one audio profile are wrapped with duration 10 and the MPEG-4 file
            // format taken from the same CamcorderProfile.
            return ReflectionHelpers.callConstructor(EncoderProfiles.class,
                from(int.class, p.duration), from(int.class, p.fileFormat),
                from(EncoderProfiles.VideoProfile[].class, new EncoderProfiles.VideoProfile[]{ video }),
                from(EncoderProfiles.AudioProfile[].class, new EncoderProfiles.AudioProfile[]{ audio }));
        }
    }
}
