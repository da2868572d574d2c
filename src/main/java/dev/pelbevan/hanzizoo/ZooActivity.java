/*
 * Runs a full-screen game whose state lives in a native library: start builds an engine handle
 * from the saved progress, and each onDraw asks frame for a UTF-8 JSON frame with draw marks,
 * sound cues, the current page and sometimes new save data. The inner Zoo view owns the handle,
 * scales the engine's 750-unit-high space onto the screen, replays the marks on a canvas and maps
 * touches back into that space through pointer. Artwork loads on a background thread, and only a
 * flat color is drawn until it is ready. The activity's lifecycle callbacks route to the view's
 * suspend, resume and close, and close frees the handle with dispose.
 */
package dev.pelbevan.hanzizoo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Hosts the native Zoo engine: draws its frames and forwards touch input. */
public final class ZooActivity extends Activity {
    static {
        // The native methods at the bottom of the class bind to this library, so it must be loaded
        // before any Zoo view is built.
        System.loadLibrary("zoo");
    }

    private FirebaseAnalytics analytics;

    /**
     * Logs a screen-view event for a page name from the engine; onDraw calls it only when the page
     * name changes, so a page is logged once per visit.
     */
    private void reportScreen(String scene) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, scene);
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
        params.putString("game_id", "hanzizoo");
        params.putString("game_name", "汉字动物园");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    private Zoo view;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        analytics = FirebaseAnalytics.getInstance(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // From API 28 the content may extend into display cutouts, with ALWAYS from API 30 and
        // SHORT_EDGES before; from API 30 the decor also stops insetting for system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        // The lifecycle and back-press callbacks below dereference this field, so it must be set
        // here.
        view = new Zoo();
        setContentView(view);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Immersive flags are reapplied on each focus gain because the system clears them when it
        // shows the bars.
        if (focused) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onPause() {
        // Stops frames, cancels any open touch in the engine and silences audio.
        view.suspend();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onDraw draws nothing until active is set here, and lastTick is reset so the paused
        // interval is not added to the game clock.
        view.resume();
    }

    @Override
    public void onDestroy() {
        // After close the handle is 0, so onDraw and onTouchEvent do nothing.
        view.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only the "map" page leaves the activity; every other page gets a simulated tap on its
        // back button.
        if (view.current.equals("map")) super.onBackPressed();
        else view.back();
    }

    final class Zoo extends View {
        /**
         * Last non-empty page name from the engine; empty until the first frame.
         */
        String current = "";
        /**
         * Visible width in engine units; 1200 until onDraw computes it from the view's aspect
         * ratio.
         */
        float width = 1200f;
        /**
         * Game clock in seconds, accumulated in onDraw and passed to frame.
         */
        float time;
        final SharedPreferences prefs = getSharedPreferences("zoo", MODE_PRIVATE);
        /**
         * Slots 0 to 47 hold atlas cells, 64 the map, 65 to 68 the zones and 69 the logo; 48 to 63
         * stay null. Draw op 2 picks an image by this index.
         */
        final Bitmap[] images = new Bitmap[70];
        final RectF rect = new RectF();
        final ArrayList<Path> strokePaths = new ArrayList<>();
        final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        /**
         * Set by close so a late artwork callback does not mark a closed view ready.
         */
        volatile boolean closed;
        /**
         * The engine starts from the saved JSON string, or from an empty one when nothing is
         * saved, with the low 32 bits of nanoTime as its seed; 0 means no engine.
         */
        long handle = start(prefs.getString("hanzi-zoo.save.1", "").getBytes(StandardCharsets.UTF_8),
                (int) System.nanoTime());
        /**
         * active spans resume to suspend; ready means the artwork and outlines are loaded.
         */
        boolean active, ready;
        /**
         * Pointer id of the one finger forwarded to the engine, or -1 when none.
         */
        int finger = -1;
        /**
         * Uptime in milliseconds of the previous frame.
         */
        long lastTick;
        final ZooAudio sounds = new ZooAudio(getAssets());

        Zoo() {
            super(ZooActivity.this);
            // Load the artwork off the UI thread; drawing starts once it is ready.
            new Thread(() -> {
                loadArt();
                // ready is set on the UI thread, where onDraw and onTouchEvent read it.
                post(() -> {
                    if (!closed) {
                        ready = true;
                        invalidate();
                    }
                });
            }, "Zoo artwork").start();
            text.setTypeface(Typeface.create("sans-serif-rounded", Typeface.BOLD));
            text.setFakeBoldText(true);
            text.setTextAlign(Paint.Align.CENTER);
            text.setStrokeJoin(Paint.Join.ROUND);
            pen.setStrokeCap(Paint.Cap.ROUND);
            setFocusable(true);
        }

        /**
         * Splits the atlas into square cells a row of eight wide and takes the first 48 row by
         * row: with 128-pixel cells, index 10 is column 2, row 1, cut at (256, 128).
         */
        void loadArt() {
            Bitmap sheet = bitmap("art/atlas.webp");
            int size = sheet.getWidth() / 8;
            for (int index = 0; index < 48; index++)
                images[index] = Bitmap.createBitmap(
                        sheet, index % 8 * size, index / 8 * size, size, size);
            sheet.recycle();
            images[64] = bitmap("art/map.webp");
            for (int index = 0; index < 4; index++)
                images[65 + index] = bitmap("art/zone" + index + ".webp");
            images[69] = bitmap("art/logo.webp");
            // Parse the stroke outlines into canvas paths once; marks refer to
            // them by index.
            try (InputStream input = getAssets().open("outlines.json");
                    ByteArrayOutputStream copied = new ByteArrayOutputStream()) {
                byte[] part = new byte[8192];
                int read;
                while ((read = input.read(part)) != -1)
                    copied.write(part, 0, read);
                // Each glyph is an array of commands such as ["M", x, y] or ["C", six numbers];
                // unknown commands are ignored, and a glyph's position in the list is the index op
                // 13 uses.
                JSONArray glyphs = new JSONArray(copied.toString("UTF-8"));
                for (int id = 0; id < glyphs.length(); id++) {
                    JSONArray stroke = glyphs.getJSONArray(id);
                    Path path = new Path();
                    for (int index = 0; index < stroke.length(); index++) {
                        JSONArray point = stroke.getJSONArray(index);
                        switch (point.getString(0)) {
                            case "M" -> path.moveTo(num(point, 1), num(point, 2));
                            case "L" -> path.lineTo(num(point, 1), num(point, 2));
                            case "Q" -> path.quadTo(
                                    num(point, 1), num(point, 2), num(point, 3), num(point, 4));
                            case "C" -> path.cubicTo(num(point, 1), num(point, 2), num(point, 3),
                                    num(point, 4), num(point, 5), num(point, 6));
                            case "Z" -> path.close();
                        }
                    }
                    strokePaths.add(path);
                }
            } catch (Exception error) {
                // Any read or parse error stops loading; the thread dies and ready is never set.
                throw new IllegalStateException("Stroke outlines", error);
            }
        }

        Bitmap bitmap(String name) {
            try (InputStream input = getAssets().open(name)) {
                return BitmapFactory.decodeStream(input);
            } catch (Exception error) {
                throw new IllegalStateException("Missing " + name, error);
            }
        }

        /**
         * Kind 3 is a cancel, so the engine does not keep a drag open across the pause.
         */
        void suspend() {
            active = false;
            finger = -1;
            if (handle != 0) pointer(handle, 3, 0f, 0f);
            sounds.suspend();
        }

        void resume() {
            active = true;
            lastTick = SystemClock.uptimeMillis();
            sounds.resume();
            invalidate();
        }

        /**
         * Audio is closed before the handle is freed; handle is zeroed so no later call reaches
         * the freed engine.
         */
        void close() {
            closed = true;
            active = false;
            sounds.close();
            if (handle != 0) dispose(handle);
            handle = 0;
        }

        /**
         * Default back button position in engine units, shifted on wide layouts. On "postmark"
         * with width 1200 the tap lands at (457, 594). Kind 0 then 2 sends a press and release at
         * the same point.
         */
        void back() {
            float x = width > 1450f ? 100f : 69f, y = 58f;
            // These pages place their back button elsewhere.
            if (current.equals("postmark")) {
                x = width / 2 - 143f;
                y = 594f;
            }
            if (current.equals("parade")) {
                x = width / 2 - 146f;
                y = 682f;
            }
            pointer(handle, 0, x, y);
            pointer(handle, 2, x, y);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Events are consumed even before art is ready, so the gesture is not passed on.
            if (!ready || handle == 0) return true;
            int action = event.getActionMasked();
            int index = event.getActionIndex();
            // Only the gesture's first finger is tracked; the check below drops other pointers.
            if (action == MotionEvent.ACTION_DOWN) finger = event.getPointerId(index);
            if (action == MotionEvent.ACTION_CANCEL) {
                pointer(handle, 3, 0f, 0f);
                finger = -1;
                return true;
            }
            // For a move the action index carries no meaning, so the tracked finger's index is
            // looked up; it is -1 if that finger is gone.
            if (action == MotionEvent.ACTION_MOVE)
                index = event.findPointerIndex(finger);
            if (index < 0 || finger != event.getPointerId(index)) return true;
            // Kinds are 0 down, 1 move, 2 up (a tracked finger lifting while others stay down
            // counts as up), 3 anything else.
            int kind = action == MotionEvent.ACTION_DOWN ? 0
                    : action == MotionEvent.ACTION_MOVE ? 1
                            : action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP ? 2
                                    : 3;
            // Batched samples are sent first so fast strokes keep their intermediate points.
            if (kind == 1)
                for (int history = 0; history < event.getHistorySize(); history++)
                    pointer(handle, kind, event.getHistoricalX(index, history) * width / getWidth(),
                            event.getHistoricalY(index, history) * 750f / getHeight());
            // Pixels map to engine units: on a 1080-pixel-high view, y = 540 becomes 540 × 750 /
            // 1080 = 375.
            pointer(handle, kind, event.getX(index) * width / getWidth(),
                    event.getY(index) * 750f / getHeight());
            if (kind == 2) {
                finger = -1;
                // Redraws at once so the release shows without waiting for the next scheduled
                // frame.
                invalidate();
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Returning without scheduling another frame ends the draw loop; resume restarts it
            // through invalidate.
            if (!active || handle == 0) return;
            if (!ready) {
                canvas.drawColor(0xFFB6D7AF);
                return;
            }
            long now = SystemClock.uptimeMillis();
            // The step is capped at 0.12 s, so a stall does not jump the game clock.
            time += Math.min(0.12f, (now - lastTick) / 1000f);
            lastTick = now;
            // A 2400 × 1080 view gives 2400 × 750 / 1080 ≈ 1666.7; a 1024 × 768 view gives exactly
            // 1000. Outside 1000 to 1800 the value is clamped, and the scale below then stretches
            // unevenly.
            width = Math.min(1800f, Math.max(1000f, getWidth() * 750f / getHeight()));
            try {
                JSONObject frame = new JSONObject(new String(
                        frame(handle, time, width), StandardCharsets.UTF_8));
                String scene = frame.optString("page");
                // Save data is written whenever a frame carries it; apply stores it
                // asynchronously.
                if (frame.optJSONObject("store") != null)
                    prefs.edit()
                            .putString("hanzi-zoo.save.1", frame.optJSONObject("store").toString())
                            .apply();
                sounds.update(frame);
                JSONArray draw = frame.getJSONArray("draw");
                // The engine draws in a space 750 units high whose width
                // follows the screen's aspect ratio.
                canvas.save();
                canvas.scale(getWidth() / width, getHeight() / 750f);
                // Marks run in order; ops 6 and 7 nest save and restore, so transforms and clips
                // stay inside their pair.
                for (int index = 0; index < draw.length(); index++)
                    paintMark(canvas, draw.getJSONArray(index));
                canvas.restore();
                // Empty page names are ignored, so current keeps its last real page.
                if (!scene.isEmpty() && !scene.equals(current)) {
                    current = scene;
                    reportScreen(scene);
                }
            } catch (JSONException error) {
                // A malformed frame is treated as fatal.
                throw new IllegalStateException(error);
            }
            // About 30 ms between frames while active, with a handle and the art loaded.
            postInvalidateDelayed(30);
        }

        /**
         * Forces full opacity: the engine sends RGB in the low 24 bits, and a missing entry gives
         * black.
         */
        int col(JSONArray item, int index) {
            return 0xFF000000 | item.optInt(index);
        }

        /**
         * Missing or non-numeric entries read as 0.
         */
        float num(JSONArray item, int index) {
            return (float) item.optDouble(index, 0);
        }

        /**
         * Entry 0 is the op; entries 1 to 4 are x, y, w, h, and the pen is reset each time so no
         * shader, alpha or stroke style leaks from the previous mark.
         */
        void paintMark(Canvas canvas, JSONArray item) {
            int op = item.optInt(0);
            if (op == 6) {
                canvas.save();
                return;
            }
            if (op == 7) {
                canvas.restore();
                return;
            }
            float x = num(item, 1), y = num(item, 2), w = num(item, 3), h = num(item, 4);
            rect.set(x, y, x + w, y + h);
            pen.setStyle(Paint.Style.FILL);
            pen.setAlpha(255);
            pen.setShader(null);
            switch (op) {
                // Alpha entries are fractions: 0.5 becomes (int) 127.5 = 127.
                case 0, 4, 10 -> {
                    // Rounded rectangle: filled, stroked, or with a vertical gradient.
                    float radius = num(item, 5);
                    if (op == 4) {
                        pen.setStyle(Paint.Style.STROKE);
                        pen.setColor(col(item, 6));
                        pen.setStrokeWidth(num(item, 7));
                        pen.setAlpha((int) (num(item, 8) * 255));
                    } else if (op == 0) {
                        pen.setColor(col(item, 6));
                        pen.setAlpha((int) (num(item, 7) * 255));
                    } else {
                        pen.setShader(new LinearGradient(x, y, x, y + h, col(item, 6), col(item, 7),
                                Shader.TileMode.CLAMP));
                    }
                    canvas.drawRoundRect(rect, radius, radius, pen);
                }
                case 1 -> {
                    // w is the text size and y the vertical center; the baseline shift centers the
                    // glyph. An optional outline 20% of the size wide is drawn first, one unit
                    // lower.
                    String glyph = item.optString(6);
                    text.setTextSize(w);
                    float baseline = y - (text.descent() + text.ascent()) / 2f;
                    if (item.optBoolean(4)) {
                        text.setStyle(Paint.Style.STROKE);
                        text.setStrokeWidth(w * 0.2f);
                        text.setColor(0xFF304C33);
                        canvas.drawText(glyph, x, baseline + 1, text);
                    }
                    text.setStyle(Paint.Style.FILL);
                    text.setColor(col(item, 5));
                    canvas.drawText(glyph, x, baseline, text);
                }
                case 2 -> {
                    // Optional alpha at entry 6, rounded, so 0.5 gives 128.
                    pen.setAlpha(item.length() > 6 ? Math.round(num(item, 6) * 255) : 255);
                    canvas.drawBitmap(images[item.optInt(5)], null, rect, pen);
                }
                case 3 -> {
                    pen.setColor(col(item, 6));
                    pen.setStrokeWidth(num(item, 5));
                    // Here entries 3 and 4 are the line's end point, not a size.
                    canvas.drawLine(x, y, w, h, pen);
                }
                // Clip, translate, rotate and scale persist until the matching op 7 restore;
                // rotate takes radians in w.
                case 5 -> canvas.clipRect(rect);
                case 8 -> canvas.translate(x, y);
                case 9 -> {
                    pen.setColor(col(item, 5));
                    pen.setAlpha((int) (num(item, 6) * 255));
                    canvas.drawOval(rect, pen);
                }
                case 11 -> canvas.rotate((float) Math.toDegrees(w), x, y);
                case 12 -> canvas.scale(w, h, x, y);
                // Outlines use a 1024-unit square scaled to w, so w = 256 draws at 0.25; they are
                // filled, and an out-of-range index draws nothing.
                case 13 -> {
                    int glyphIndex = item.optInt(4);
                    if (glyphIndex < 0 || glyphIndex >= strokePaths.size()) break;
                    canvas.save();
                    canvas.translate(x, y);
                    float sizeScale = w / 1024f;
                    canvas.scale(sizeScale, sizeScale);
                    pen.setColor(col(item, 5));
                    pen.setAlpha(Math.round(num(item, 6) * 255));
                    canvas.drawPath(strokePaths.get(glyphIndex), pen);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * start returns the handle, frame returns a UTF-8 JSON frame, pointer takes kinds 0 to 3 in
     * engine units, and dispose frees the handle.
     */
    static native long start(byte[] save, int seed);
    static native byte[] frame(long handle, float time, float visibleWidth);
    static native void pointer(long handle, int kind, float x, float y);
    static native void dispose(long handle);
}
