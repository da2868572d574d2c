/*
 * Drives ZooActivity under Robolectric through the host helpers in Start, with the real engine and
 * assets. Each test gets a fresh launch with the audio hooks installed and the cue records
 * emptied. It then taps, drags or moves the lifecycle, and checks the page, the saved progress,
 * the audio cues, the analytics log lines or pixels. Every input is followed by Start.run, because
 * a touch or a cue only shows up once frames and loopers have run. The last group covers the edge
 * branches: second fingers, touches before ready, cancel, out-of-range outlines and a voice list
 * with a number that never becomes a cue.
 */
package dev.pelbevan.hanzizoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Runs the app through its jobs with the built engine and the real assets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ZooActivityTest {
    /**
     * Both fields are replaced by start() after a restart, since the old view belongs to the
     * destroyed activity.
     */
    private ActivityController<ZooActivity> controller;
    private ZooActivity.Zoo view;

    @Before
    public void open() throws Exception {
        Start.host();
        // cues and playing are static, so without clearing, one test's audio would show up in the
        // next test's asserts.
        Start.cues.clear();
        Start.playing.clear();
        start();
    }

    private void start() throws Exception {
        controller = Start.launch();
        view = Start.zoo(controller.get());
        // Three hundred milliseconds is ten 30 ms frames, enough for the first page to settle
        // before any asserts.
        Start.run(view, 300);
    }

    private void tap(float x, float y) throws Exception {
        Start.tap(view, x, y);
        // Ninety milliseconds gives the engine three frames to act on the tap before the caller
        // checks the page.
        Start.run(view, 90);
    }

    private String saved() {
        // Returns null while nothing has been saved, which the tests use to prove that a stroke
        // left no progress.
        return controller.get().getSharedPreferences("zoo", 0).getString("hanzi-zoo.save.1", null);
    }

    /** Opens zone 0, waits for the outline and traces animal 0 up to the lift. */
    private void trace() throws Exception {
        tap(170, 300);
        tap(150, 300);
        // Two seconds lets the outline finish appearing; a drag before that would not trace animal
        // 0. The drag leaves the finger down, so each caller picks how the stroke ends: lift,
        // cancel or pause.
        Start.run(view, 2000);
        Start.drag(view, 800, 200, 1250, 600);
    }

    private int centre() {
        // The colour 0xFFB6D7AF that the tests compare against is the flat fill drawn while the
        // view is not ready.
        return Start.draw(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void launchesFullScreenWithoutActionBar() {
        ZooActivity activity = controller.get();
        assertEquals(ZooActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertNull(activity.getActionBar());
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                params.layoutInDisplayCutoutMode);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    @Test
    public void drawsEngineFramesAndFlatColourUntilReady() throws Exception {
        assertEquals("map", view.current);
        assertNotEquals(0xFFB6D7AF, centre());
        float before = view.time;
        Start.run(view, 600);
        // Six hundred milliseconds of frames must move the engine clock by more than 0.3 s, which
        // leaves slack for frame rounding.
        assertTrue(view.time > before + 0.3f);
        view.ready = false;
        assertEquals(0xFFB6D7AF, centre());
    }

    @Test
    public void touchGoesToEngine() throws Exception {
        tap(170, 300);
        assertEquals("zone0", view.current);
    }

    @Test
    public void progressSurvivesRestart() throws Exception {
        trace();
        Start.touch(view, MotionEvent.ACTION_UP, 1250, 600);
        Start.run(view, 90);
        // The save is passed as the failure message, so a mismatch prints what was actually
        // stored.
        assertTrue(saved(), saved().contains("\"got\":[0]"));
        controller.pause().stop().destroy();
        start();
        tap(450, 665);
        // The save written after the restart still lists animal 0, so the progress was read back
        // from storage and not rebuilt empty.
        assertEquals("{\"got\":[0],\"sound\":false,\"music\":true}", saved());
    }

    @Test
    public void playsMusicSpeechAndEffects() throws Exception {
        Start.run(view, 1000);
        // After one second on the map, only 210.mp3 has started, and it is still playing.
        assertEquals(List.of("210.mp3"), Start.cues);
        assertTrue(Start.playing.containsValue("210.mp3"));
        Start.cues.clear();
        tap(170, 300);
        assertEquals(List.of("3.mp3"), Start.cues);
        Start.cues.clear();
        tap(150, 300);
        assertTrue(Start.cues.containsAll(List.of("100.mp3", "1.mp3")));
        // 150.mp3 starts later than the others; it is absent right after the tap and present after
        // another 400 ms.
        assertFalse(Start.cues.contains("150.mp3"));
        Start.run(view, 400);
        assertTrue(Start.cues.contains("150.mp3"));
        // 1.mp3 is counted once, because a player's repeat passes are not noted again.
        assertEquals(1, Start.cues.stream().filter("1.mp3"::equals).count());
        controller.pause();
        Start.run(view, 90);
        // Pausing must stop every player; resuming restarts only 210.mp3.
        assertTrue(Start.playing.isEmpty());
        controller.resume();
        Start.run(view, 90);
        assertTrue(Start.playing.containsValue("210.mp3"));
    }

    @Test
    public void backTapsEachPageBackSpotAndLeavesFromMap() throws Exception {
        // Engine coordinates of three map buttons, each leading to a page other than the map.
        float[][] buttons = { { 170, 300 }, { 400, 545 }, { 850, 545 } };
        for (float[] button : buttons) {
            tap(button[0], button[1]);
            assertNotEquals("map", view.current);
            controller.get().onBackPressed();
            Start.run(view, 90);
            assertEquals("map", view.current);
        }
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        // Back leaves the app only from the map; from every other page it returned to the map
        // first.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void pauseStopsClockAndDragAndDestroyFreesEngine() throws Exception {
        trace();
        controller.pause();
        float paused = view.time;
        Start.run(view, 3000);
        // While paused, the frames are still drawn but the engine clock must not move at all.
        assertEquals(paused, view.time, 0f);
        controller.resume();
        Start.touch(view, MotionEvent.ACTION_UP, 1250, 600);
        Start.run(view, 300);
        // The pause dropped the drag, so lifting the finger after resume saves nothing.
        assertNull(saved());
        assertTrue(view.time > paused);
        controller.pause().stop().destroy();
        // After destroy, the engine handle is cleared to 0.
        assertEquals(0, view.handle);
    }

    @Test
    public void logsScreenViewOncePerVisit() throws Exception {
        tap(170, 300);
        Start.run(view, 300);
        controller.get().onBackPressed();
        Start.run(view, 300);
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Only three screen_view lines appear (map at launch, zone0, map again), so waiting on a
        // page logs nothing more.
        assertEquals(3, events.size());
        assertTrue(events.get(0).msg.contains("screen_name=map"));
        assertTrue(events.get(1).msg.contains("screen_name=zone0"));
        assertTrue(events.get(2).msg.contains("screen_name=map"));
        assertTrue(events.get(0).msg.contains("screen_class=ZooActivity"));
    }

    @Test
    public void loadsAtlasCellsArtAndOutlines() throws Exception {
        for (int index = 0; index < 70; index++)
            assertEquals("image " + index, index < 48 || index > 63, view.images[index] != null);
        assertEquals(48, view.strokePaths.size());
        Bitmap atlas = BitmapFactory.decodeStream(
                RuntimeEnvironment.getApplication().getAssets().open("art/atlas.webp"));
        // The atlas is eight cells wide, so image 10 is the cell at column 2, row 1; the centre
        // pixels of both must match.
        int size = atlas.getWidth() / 8;
        assertEquals(atlas.getPixel(2 * size + size / 2, size + size / 2),
                view.images[10].getPixel(size / 2, size / 2));
    }

    // Faults in the branches the jobs rest on.

    private void send(int action, int pointers) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[pointers];
        for (int index = 0; index < pointers; index++) {
            ids[index] = new MotionEvent.PointerProperties();
            ids[index].id = index;
            at[index] = new MotionEvent.PointerCoords();
            // Pointer 0 sits on the zone 0 button at 170,300; pointer 1 sits at 1150,300; both are
            // scaled to view pixels as in Start.touch.
            at[index].x = (index == 0 ? 170 : 1150) * view.getWidth() / view.width;
            at[index].y = 300 * view.getHeight() / 750f;
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void ignoresSecondFingerAndTouchesBeforeReady() throws Exception {
        // Puts pointer index 1 into the action bits, so the POINTER_DOWN and POINTER_UP events
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        send(MotionEvent.ACTION_DOWN, 1);
        send(MotionEvent.ACTION_POINTER_DOWN | second, 2);
        send(MotionEvent.ACTION_POINTER_UP | second, 2);
        send(MotionEvent.ACTION_UP, 1);
        Start.run(view, 90);
        // Only the first finger counted: the page is zone0.
        assertEquals("zone0", view.current);
        controller.get().onBackPressed();
        Start.run(view, 90);
        // A tap while the view is not ready is dropped, so the page stays on the map even after
        // ready returns.
        view.ready = false;
        tap(170, 300);
        view.ready = true;
        Start.run(view, 90);
        assertEquals("map", view.current);
    }

    @Test
    public void cancelDropsTrace() throws Exception {
        trace();
        Start.touch(view, MotionEvent.ACTION_CANCEL, 1250, 600);
        // A lift after a cancel must not finish the stroke.
        Start.touch(view, MotionEvent.ACTION_UP, 1250, 600);
        Start.run(view, 300);
        assertNull(saved());
    }

    @Test
    public void outlineOutsideRangeDrawsNothing() throws Exception {
        for (int glyph : new int[] { -1, 48, 0 }) {
            Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            // The glyph number is the fifth value in the mark; only 0, which lies inside the 48
            // outlines, may draw.
            view.paintMark(new Canvas(blank), new JSONArray("[13,0,0,200," + glyph + ",16711680,1]"));
            int[] pixels = new int[200 * 200];
            blank.getPixels(pixels, 0, 200, 0, 0, 200, 200);
            assertEquals("glyph " + glyph, glyph == 0, Arrays.stream(pixels).anyMatch(p -> p != 0));
        }
    }

    @Test
    public void missingAudioEndsCueAndSpeechMovesOn() throws Exception {
        // Pausing silences the activity's own player, so only the separate ZooAudio adds cues.
        controller.pause();
        Start.cues.clear();
        ZooAudio audio = new ZooAudio(RuntimeEnvironment.getApplication().getAssets());
        audio.resume();
        audio.update(new JSONObject("{\"sound\":true,\"voice\":[999,100]}"));
        Start.run(view, 90);
        // Voice 999 never becomes a cue, and playback still moves on to 100.mp3.
        assertEquals(List.of("100.mp3"), Start.cues);
        audio.close();
    }
}
