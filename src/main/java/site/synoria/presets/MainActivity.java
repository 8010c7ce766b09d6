/*
 * Builds a camera screen in code, binds the back camera through CameraX and applies the selected
 * preset to it through Camera2 capture request options. onCreate fills the preset list, creates
 * one chip per preset and then either starts the camera or asks for permissions. start binds
 * preview, photo and, where the phone allows, video, then calls select to apply the current
 * preset. Chip taps also call select, which only restyles the chips and text until cam is set.
 * photo and video save to MediaStore under names built by cv from the preset index in cur.
 */
package site.synoria.presets;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Range;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.MediaStoreOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

// Synoria Camera Presets. Picks a preset, applies the camera
// settings LIVE to the preview (and, as far as the phone allows, to photo
// and video), shows what the phone did with each setting, and saves
// captured photos/videos to the phone's Pictures/Movies under Synoria/.
public class MainActivity extends AppCompatActivity {
    static final long NANOS_PER_SECOND = 1_000_000_000L;

    /**
     * One preset: iso above zero sends select down the manual sensor path, shutterNs is in
     * nanoseconds, awb is a CaptureRequest white balance constant and ev is in EV stops, which
     * select converts into an exposure compensation index.
     */
    static class Preset {
        String name, info;
        int iso;        // 0 = don't touch the sensor
        long shutterNs; // 0 = don't touch the sensor
        int awb = CaptureRequest.CONTROL_AWB_MODE_AUTO;
        /**
         * inf locks focus at infinity and overrides macro; macro picks macro autofocus; nrHigh
         * picks high quality noise reduction; edgeOff turns edge enhancement off; mono picks the
         * mono effect and, unless edgeOff is set, high quality edges.
         */
        boolean inf, macro, nrHigh, edgeOff, mono;
        /**
         * Zero keeps CONTROL_MODE_AUTO; any other value is sent as a scene mode together with
         * CONTROL_MODE_USE_SCENE_MODE.
         */
        int scene = 0;
        /**
         * Rounded to the nearest compensation step in select, e.g. 0.7 EV with a 1/3 EV step gives
         * round(2.1) = 2 steps, about 0.67 EV.
         */
        float ev;
        /**
         * Only the common fields are set here; nrHigh, edgeOff, macro, mono and scene start as
         * false or 0 and are assigned after construction.
         */
        Preset(String n, String i, int iso, long sh, int awb, boolean inf, float ev) {
            name = n; info = i; this.iso = iso; shutterNs = sh; this.awb = awb; this.inf = inf; this.ev = ev;
        }
    }

    /**
     * List position is the index used by chip clicks, select and cur, so the order added in defs
     * fixes the chip order.
     */
    final List<Preset> presets = new ArrayList<>();

    /**
     * Must run before the chip loop in onCreate; each call appends again, so a second call would
     * duplicate every preset.
     */
    void defs() {
        Preset g = new Preset(
            "Ghost Watch",
            "Ultra night: ISO up to 6400, 1/4 s exposure, cool white balance (fluorescent), focus infinity, max noise reduction. For dark, eerie scenes.",
            6400, 250000000, CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT, true, 2f);
        g.nrHigh = true;
        presets.add(g);

        Preset sw = new Preset(
            "Star Watch",
            "Night sky: ISO 3200, longest exposure the phone allows up to 1/2 s, daylight white balance, manual focus at infinity. Use a tripod.",
            3200, 500000000, CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, true, 2f);
        sw.nrHigh = true;
        presets.add(sw);

        presets.add(new Preset("Pro",
            "Balanced manual: ISO 100, 1/125 s, auto white balance, continuous autofocus. Clean, sharp, natural.",
            100, 8000000, CaptureRequest.CONTROL_AWB_MODE_AUTO, false, 0f));

        Preset p = new Preset("Portrait Soft",
            "Auto exposure +0.3 EV, auto white balance, portrait scene, softened edges, continuous face focus.",
            0, 0, CaptureRequest.CONTROL_AWB_MODE_AUTO, false, 0.3f);
        // Portrait scene with edgeOff gives EDGE_MODE_OFF in select.
        p.scene = CaptureRequest.CONTROL_SCENE_MODE_PORTRAIT; p.edgeOff = true;
        presets.add(p);

        presets.add(new Preset("Action Sport",
            "Freeze motion: ISO 800, 1/1000 s, auto white balance, continuous autofocus.",
            800, 1000000, CaptureRequest.CONTROL_AWB_MODE_AUTO, false, 0f));

        presets.add(new Preset("Food Bright",
            "Auto exposure +1 EV, warm cloudy white balance, close continuous focus. Bright, appetizing color.",
            0, 0, CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, false, 1f));

        Preset d = new Preset("Document Scan",
            "Auto exposure +0.7 EV, daylight white balance, macro focus, black-and-white high contrast, sharpest edges.",
            0, 0, CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, false, 0.7f);
        // macro gives CONTROL_AF_MODE_MACRO, and mono without edgeOff gives
        // EDGE_MODE_HIGH_QUALITY.
        d.macro = true; d.mono = true;
        presets.add(d);

        Preset ls = new Preset("Low Light Street",
            "Night street: ISO 1600, 1/30 s, auto white balance, high noise reduction, continuous autofocus.",
            1600, 33333333, CaptureRequest.CONTROL_AWB_MODE_AUTO, false, 1f);
        ls.nrHigh = true;
        presets.add(ls);

        Preset sunset = new Preset("Sunset Warm",
            "Auto exposure -0.7 EV to keep the sky, cloudy (warm) white balance, sunset scene.",
            0, 0, CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, false, -0.7f);
        sunset.scene = CaptureRequest.CONTROL_SCENE_MODE_SUNSET;
        presets.add(sunset);

        Preset ind = new Preset("Indoor No Flash",
            "Indoor light without flash: ISO 1200, 1/60 s, incandescent white balance, flash off, high noise reduction.",
            1200, 16666666, CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT, false, 1f);
        ind.nrHigh = true;
        presets.add(ind);
    }

    PreviewView pv;
    TextView info, status;
    Button shot, rec;
    /**
     * Null until start binds the camera; select skips all camera work while it is null.
     */
    Camera cam;
    ImageCapture ic;
    /**
     * Set to null when the phone cannot bind video alongside photo; video then does nothing.
     */
    VideoCapture<Recorder> vc;
    /**
     * Non-null only while a recording is running; video uses it as the start/stop toggle.
     */
    Recording recording;
    LinearLayout chips;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Presets must exist before the chips are built from them below.
        defs();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        pv = new PreviewView(this);
        root.addView(pv);

        LinearLayout ov = new LinearLayout(this);
        ov.setOrientation(LinearLayout.VERTICAL);
        ov.setBackgroundColor(Color.parseColor("#E6F7F9FC"));
        ov.setPadding(24, 16, 24, 24);
        TextView h = new TextView(this);
        h.setText("Synoria Camera Presets");
        h.setTextColor(BLUE);
        h.setTypeface(Typeface.DEFAULT_BOLD);
        h.setTextSize(16);
        ov.addView(h);

        HorizontalScrollView hs = new HorizontalScrollView(this);
        chips = new LinearLayout(this);
        hs.addView(chips);
        ov.addView(hs);
        for (int i = 0; i < presets.size(); i++) {
            // A final copy of the loop index for the click lambda, so each chip selects its own
            // preset.
            final int idx = i;
            Button c = new Button(this);
            c.setAllCaps(false);
            c.setText(presets.get(i).name);
            c.setOnClickListener(v -> select(idx));
            chips.addView(c);
        }

        info = new TextView(this);
        info.setTextColor(Color.parseColor("#1B2333"));
        info.setTextSize(13);
        ov.addView(info);
        status = new TextView(this);
        status.setTextColor(Color.parseColor("#5A6578"));
        status.setTextSize(12);
        ov.addView(status);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        shot = btn("\ud83d\udcf7 Photo");
        rec = btn("\u23fa Video");
        row.addView(shot);
        row.addView(rec);
        ov.addView(row);

        // The control panel sits full width at the bottom, over the preview that fills the frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(ov, lp);
        setContentView(root);

        shot.setOnClickListener(v -> photo());
        rec.setOnClickListener(v -> video());

        // Only the camera permission gates start; if it is already granted, audio is never
        // requested here, and video records without sound unless audio was granted earlier.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            // Request code 1 is not checked in the result callback.
            requestPermissions(new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, 1);
        }
    }

    /**
     * Width 0 with weight 1 makes the buttons in one row share its width equally.
     */
    Button btn(String t) {
        Button x = new Button(this);
        x.setText(t);
        x.setAllCaps(false);
        x.setTextColor(Color.WHITE);
        GradientDrawable d = new GradientDrawable();
        d.setColor(BLUE);
        d.setCornerRadius(40);
        x.setBackground(d);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        p.setMargins(12, 12, 12, 0);
        x.setLayoutParams(p);
        return x;
    }

    @Override
    public void onRequestPermissionsResult(int rc, String[] p, int[] g) {
        super.onRequestPermissionsResult(rc, p, g);
        // g[0] is the camera result because CAMERA comes first in the request; the audio result is
        // only read later, when recording starts.
        if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            status.setText("Camera permission is needed.");
        }
    }

    /**
     * Gets the camera provider asynchronously; the listener runs on the main executor, so it can
     * touch views directly.
     */
    void start() {
        final ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(this);
        f.addListener(() -> {
            try {
                ProcessCameraProvider pcp = f.get();
                // Unbinding first keeps a repeated call from stacking a second set of use cases on
                // the lifecycle.
                pcp.unbindAll();
                Preview pr = new Preview.Builder().build();
                pr.setSurfaceProvider(pv.getSurfaceProvider());
                ic = new ImageCapture.Builder()
                    .setFlashMode(ImageCapture.FLASH_MODE_OFF)
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build();
                // Records at FHD, falling back to a lower quality but not below SD.
                vc = VideoCapture.withOutput(new Recorder.Builder()
                    .setQualitySelector(QualitySelector.from(Quality.FHD,
                        FallbackStrategy.lowerQualityOrHigherThan(Quality.SD))).build());
                try {
                    cam = pcp.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, pr, ic, vc);
                } catch (Exception e) {
                    // Some phones can't stream preview + photo + video together.
                    // Drop to photo-only rather than failing the whole camera.
                    vc = null;
                    // If this photo-only bind also throws, the outer catch shows the error and cam
                    // stays null.
                    cam = pcp.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, pr, ic);
                    rec.setEnabled(false);
                    status.setText("This phone can't run photo and video together; video is off.");
                }
                // Reapplies the current preset now that cam exists; chip taps before binding only
                // changed the UI.
                select(cur);
            } catch (Exception e) {
                status.setText("Camera error: " + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Index of the selected preset, read by select after binding and by cv for file names.
     */
    int cur = 0;
    /**
     * Instance fields run their initializers before onCreate, so BLUE is ready when the header and
     * buttons use it.
     */
    final int BLUE = Color.parseColor("#1E5BFF");
    final int SILVER = Color.parseColor("#C9D1DD");

    /**
     * Highlights the chosen chip, then builds one complete set of capture request options from the
     * preset and records in notes what each setting became on this camera.
     */
    void select(int idx) {
        cur = idx;
        Preset q = presets.get(idx);
        for (int i = 0; i < chips.getChildCount(); i++) {
            Button ch = (Button) chips.getChildAt(i);
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(40);
            d.setColor(i == idx ? BLUE : SILVER);
            ch.setBackground(d);
            ch.setTextColor(i == idx ? Color.WHITE : Color.parseColor("#1B2333"));
        }
        info.setText(q.name + ": " + q.info);
        // Before binding, only the chips and the info text change.
        if (cam == null) return;

        Camera2CameraInfo cinfo = Camera2CameraInfo.from(cam.getCameraInfo());
        // Honest report: what the phone actually did with each setting.
        List<String> notes = new ArrayList<>();

        CaptureRequestOptions.Builder ob = new CaptureRequestOptions.Builder();
        // White balance is set on every path, both manual and auto.
        ob.setCaptureRequestOption(CaptureRequest.CONTROL_AWB_MODE, q.awb);

        // Is MANUAL_SENSOR (ISO + shutter control) available on this camera?
        boolean manualSensor = false;
        int[] caps = cinfo.getCameraCharacteristic(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (caps != null) {
            for (int capability : caps) {
                if (capability == CaptureRequest.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                    manualSensor = true;
                }
            }
        }

        // Both a manual preset and the MANUAL_SENSOR capability are needed; otherwise the else
        // branch handles it.
        if (q.iso > 0 && manualSensor) {
            // Try manual exposure, clamped to the sensor's real limits.
            // Phones won't honor promo-style ISO; mirror what they actually do.
            Range<Integer> isoRange = cinfo.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            Range<Long> shutterRange = cinfo.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            // Example: a sensor reporting up to 3200 turns Ghost Watch's 6400 into 3200, and the
            // note adds "(phone max)"; a missing range keeps the preset value.
            int iso = isoRange == null ? q.iso : isoRange.clamp(q.iso);
            long shutter = shutterRange == null ? q.shutterNs : shutterRange.clamp(q.shutterNs);
            ob.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            ob.setCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY, iso);
            ob.setCaptureRequestOption(CaptureRequest.SENSOR_EXPOSURE_TIME, shutter);
            // Frame duration is the longer of the exposure and about 1/30 s: a 1/4 s exposure
            // gives 250 ms frames, while 1/1000 s keeps 33.3 ms.
            ob.setCaptureRequestOption(CaptureRequest.SENSOR_FRAME_DURATION, Math.max(shutter, 33333333L));
            notes.add("ISO " + iso + (iso != q.iso ? " (phone max)" : "") + ", shutter " + fmt(shutter)
                + (shutter != q.shutterNs ? " (phone limit)" : ""));
        } else {
            // Auto exposure + exposure compensation. This is also how the
            // manual presets degrade on non-manual-sensor phones: a lower
            // minimum preview frame rate allows longer exposures.
            ob.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // The EV value is divided by the camera's compensation step, rounded, then clamped
            // into the reported range; a step of zero falls back to index 0.
            Range<Integer> evr = cam.getCameraInfo().getExposureState().getExposureCompensationRange();
            float step = cam.getCameraInfo().getExposureState().getExposureCompensationStep().floatValue();
            int evIndex = evr.clamp(step > 0 ? Math.round(q.ev / step) : 0);
            // Exposure compensation goes through CameraControl, not through the options bundle
            // built here.
            cam.getCameraControl().setExposureCompensationIndex(evIndex);
            if (q.iso > 0) {
                notes.add("Manual ISO/shutter not supported on this phone; using auto exposure "
                    + (q.ev >= 0 ? "+" : "") + q.ev + " EV instead");
                // Manual presets without manual sensor: ISO 1600 or more allows frame rates down
                // to 5 fps, lower ISO down to 15 fps, so auto exposure can use longer exposures.
                ob.setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    new Range<>(q.iso >= 1600 ? 5 : 15, 30));
            } else {
                notes.add("Auto exposure " + (q.ev >= 0 ? "+" : "") + q.ev + " EV");
            }
        }

        // Focus infinity: CONTROL_AF_MODE_OFF + focus distance 0 (true far
        // focus). Other presets use macro or continuous autofocus instead.
        Float minFocus = cinfo.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        if (q.inf) {
            // A minimum focus distance of zero or less, or none at all, is treated as a
            // fixed-focus lens; focus distance is in diopters, so 0 means infinity.
            if (minFocus != null && minFocus > 0) {
                ob.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                ob.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
                notes.add("Focus locked at infinity");
            } else {
                notes.add("Fixed-focus lens; can't set infinity");
            }
        } else {
            // Non-infinity presets choose between macro and continuous autofocus only.
            ob.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE,
                q.macro ? CaptureRequest.CONTROL_AF_MODE_MACRO
                        : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }

        if (q.scene != 0) {
            ob.setCaptureRequestOption(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
            ob.setCaptureRequestOption(CaptureRequest.CONTROL_SCENE_MODE, q.scene);
        } else {
            ob.setCaptureRequestOption(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        }
        ob.setCaptureRequestOption(CaptureRequest.CONTROL_EFFECT_MODE,
            q.mono ? CaptureRequest.CONTROL_EFFECT_MODE_MONO : CaptureRequest.CONTROL_EFFECT_MODE_OFF);
        ob.setCaptureRequestOption(CaptureRequest.NOISE_REDUCTION_MODE,
            q.nrHigh ? CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY : CaptureRequest.NOISE_REDUCTION_MODE_FAST);
        // edgeOff wins over mono; e.g. Portrait Soft gets OFF, Document Scan gets HIGH_QUALITY,
        // all others FAST.
        ob.setCaptureRequestOption(CaptureRequest.EDGE_MODE,
            q.edgeOff ? CaptureRequest.EDGE_MODE_OFF
                      : (q.mono ? CaptureRequest.EDGE_MODE_HIGH_QUALITY : CaptureRequest.EDGE_MODE_FAST));
        ob.setCaptureRequestOption(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

        // The options are rebuilt from scratch on each call, and setting them replaces the earlier
        // set, so keys from the previous preset, such as manual ISO, are not carried over.
        Camera2CameraControl.from(cam.getCameraControl()).setCaptureRequestOptions(ob.build());

        status.setText("Live now on preview, photo and video. " + String.join(" \u00b7 ", notes)
            + ". Phones that ignore a setting fall back to their closest mode.");
    }

    /**
     * At 0.5 s or more it prints decimal seconds, e.g. 500000000 gives 0.5 s; shorter exposures
     * print a rounded reciprocal, e.g. 8000000 gives 1/125 s and 33333333 gives 1/30 s.
     */
    static String fmt(long ns) {
        return ns >= 500000000 ? (ns / (double) NANOS_PER_SECOND) + " s"
            : ("1/" + Math.round((double) NANOS_PER_SECOND / ns) + " s");
    }

    ContentValues cv(String mime, String sub) {
        ContentValues cv = new ContentValues();
        // Example name: Synoria_Ghost_Watch_ followed by the current time in milliseconds; spaces
        // become underscores.
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME,
            "Synoria_" + presets.get(cur).name.replace(' ', '_') + "_" + System.currentTimeMillis());
        cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // RELATIVE_PATH is only put on Android 10 and later, e.g. Pictures/Synoria; older
        // versions get no subfolder value here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, sub + "/Synoria");
        }
        return cv;
    }

    void photo() {
        // Does nothing until start has built the photo use case.
        if (ic == null) return;
        ImageCapture.OutputFileOptions opt = new ImageCapture.OutputFileOptions.Builder(
            getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            cv("image/jpeg", Environment.DIRECTORY_PICTURES)).build();
        // Callbacks run on the main executor, so the toasts can be shown directly.
        ic.takePicture(opt, ContextCompat.getMainExecutor(this),
            new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(ImageCapture.OutputFileResults r) {
                    Toast.makeText(MainActivity.this, "Saved to Pictures/Synoria", Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onError(ImageCaptureException e) {
                    Toast.makeText(MainActivity.this, "Photo failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
    }

    void video() {
        if (vc == null) return;
        // A second tap stops the running recording; the saved or failed result arrives later as a
        // Finalize event in the listener below.
        if (recording != null) {
            recording.stop();
            recording = null;
            rec.setText("\u23fa Video");
            return;
        }
        MediaStoreOutputOptions out = new MediaStoreOutputOptions.Builder(
            getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            .setContentValues(cv("video/mp4", Environment.DIRECTORY_MOVIES)).build();
        PendingRecording pr = vc.getOutput().prepareRecording(this, out);
        // Audio is added only if the permission is currently granted, so a denied audio request
        // still allows silent video.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            pr = pr.withAudioEnabled();
        }
        Recording[] self = new Recording[1];
        recording = self[0] = pr.start(ContextCompat.getMainExecutor(this), e -> {
            // Only the Finalize event is handled; on error it shows the error code from the event.
            // A recording that finalized by itself (still the current one) frees the toggle.
            if (e instanceof VideoRecordEvent.Finalize) {
                VideoRecordEvent.Finalize fin = (VideoRecordEvent.Finalize) e;
                Toast.makeText(this, fin.hasError() ? "Video failed (" + fin.getError() + ")"
                    : "Saved to Movies/Synoria", Toast.LENGTH_SHORT).show();
                if (recording == self[0]) {
                    recording = null;
                    rec.setText("\u23fa Video");
                }
            }
        });
        // The button label flips to Stop while recording is non-null.
        rec.setText("\u23f9 Stop");
    }
}
