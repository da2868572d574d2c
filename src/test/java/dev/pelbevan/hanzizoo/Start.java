/*
 * Starts the app as its host would, with Robolectric in Android's place, and replays the steps in
 * -Dsteps (separated by ';'; coordinates in engine units, 750 high): tap X Y, drag X1 Y1 X2 Y2,
 * back, wait SECONDS, pause, resume, restart, shot FILE.png. After each step it prints the page,
 * the analytics events, the saved progress, the audio cues that started and whether the activity
 * finished. Left out of the plain test run; the tests use its host helpers.
 */
package dev.pelbevan.hanzizoo;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Start {
    /** Audio assets in the order their players started. */
    static final List<String> cues = new ArrayList<>();
    /** Players that are playing now, with their asset. */
    static final Map<MediaPlayer, String> playing = new HashMap<>();

    /**
     * The host's part of audio: Robolectric's MediaPlayer needs media info for each data source;
     * each cue lasts 300 ms and is noted when it starts.
     */
    static void host() throws Exception {
        Map<Long, String> byOffset = new HashMap<>();
        for (String name : RuntimeEnvironment.getApplication().getAssets().list("audio"))
            try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                    .openFd("audio/" + name)) {
                byOffset.put(fd.getStartOffset(), name);
            }
        DataSource.setFileDescriptorTransform((fd, offset) -> byOffset.get(offset));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(300, 0);
            // Offset 1: Robolectric skips events at offset 0.
            info.scheduleEventAtOffset(1, (player, shadow) -> {
                String cue = byOffset.values().stream()
                        .filter(name -> DataSource.toDataSource(name).equals(source))
                        .findFirst().orElse("?");
                synchronized (cues) {
                    // A loop fires again on each pass; a cue is noted once per player.
                    if (playing.put(player, cue) == null) cues.add(cue);
                }
            });
            return info;
        });
    }

    /** Builds, starts and focuses the activity, then waits until its artwork is ready. */
    static ActivityController<ZooActivity> launch() throws Exception {
        ActivityController<ZooActivity> controller =
                Robolectric.buildActivity(ZooActivity.class).setup().windowFocusChanged(true);
        ready(zoo(controller.get()));
        return controller;
    }

    static ZooActivity.Zoo zoo(ZooActivity activity) {
        return (ZooActivity.Zoo) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
    }

    /** Runs the clock on by the given time in 30 ms frames, drawing each, then lets audio catch up. */
    static void run(ZooActivity.Zoo view, long millis) throws Exception {
        for (long done = 0; done < millis; done += 30) {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            draw(view);
        }
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        }
        synchronized (cues) {
            playing.keySet().removeIf(player -> !shadowOf(player).isReallyPlaying());
        }
    }

    /** Waits (in real time, up to 10 s) until the artwork thread has made the view ready. */
    static void ready(ZooActivity.Zoo view) throws Exception {
        for (int tries = 0; !view.ready && tries < 1000; tries++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    static Bitmap draw(ZooActivity.Zoo view) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    /** Sends one touch at engine coordinates, with moves in between for a drag. */
    static void touch(ZooActivity.Zoo view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                x * view.getWidth() / view.width, y * view.getHeight() / 750f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(ZooActivity.Zoo view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Puts a finger down and moves it in ten steps, leaving it down. */
    static void drag(ZooActivity.Zoo view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        for (int part = 1; part <= 10; part++)
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * part / 10, y1 + (y2 - y1) * part / 10);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = null;
        host();
        ActivityController<ZooActivity> controller = launch();
        ZooActivity.Zoo view = zoo(controller.get());
        run(view, 300);
        report("start", controller, view);
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] word = step.trim().split("\\s+");
            float[] at = new float[4];
            for (int index = 1; index < word.length && index < 5; index++)
                at[index - 1] = word[0].equals("wait") || word[0].equals("shot") ? 0
                        : Float.parseFloat(word[index]);
            switch (word[0]) {
                case "tap" -> tap(view, at[0], at[1]);
                case "drag" -> {
                    drag(view, at[0], at[1], at[2], at[3]);
                    touch(view, MotionEvent.ACTION_UP, at[2], at[3]);
                }
                case "back" -> controller.get().onBackPressed();
                case "wait" -> run(view, (long) (Float.parseFloat(word[1]) * 1000));
                case "pause" -> controller.pause();
                case "resume" -> controller.resume();
                case "restart" -> {
                    controller.pause().stop().destroy();
                    controller = launch();
                    view = zoo(controller.get());
                }
                case "shot" -> {
                    try (FileOutputStream file = new FileOutputStream(word[1])) {
                        draw(view).compress(Bitmap.CompressFormat.PNG, 100, file);
                    }
                }
                case "" -> { continue; }
                default -> throw new IllegalArgumentException("Unknown step: " + step);
            }
            run(view, 90);
            report(step.trim(), controller, view);
        }
    }

    private int events;

    private void report(String step, ActivityController<ZooActivity> controller, ZooActivity.Zoo view) {
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("FirebaseAnalytics");
        System.out.println("> " + step + "\n  page: " + view.current);
        for (; events < logged.size(); events++)
            System.out.println("  analytics: " + logged.get(events).msg);
        System.out.println("  saved: " + controller.get().getSharedPreferences("zoo", 0)
                .getString("hanzi-zoo.save.1", "(nothing)"));
        synchronized (cues) {
            System.out.println("  cues started: " + cues + ", playing: " + playing.values());
            cues.clear();
        }
        System.out.println("  finished: " + controller.get().isFinishing());
    }
}
