/*
 * Turns the sound fields of engine frames into MediaPlayer playback on a dedicated HandlerThread.
 * update runs on the UI thread, reads the fields and posts one task; the channels, the speech
 * queue and active are touched only on the playback thread. Music loops, speech plays a cue list
 * one after another, and effects play once; each Channel holds at most one player. resume and
 * suspend toggle active through posted tasks, and close quiets everything before ending the
 * thread.
 */
package dev.pelbevan.hanzizoo;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

/** Plays the music, speech and effect cues found in the engine's frames. */
final class ZooAudio implements AutoCloseable {
    private final AssetManager assets;
    private final HandlerThread thread = new HandlerThread("Zoo playback");
    private final Handler playback;
    /**
     * Speech cues still waiting to play.
     */
    private final ArrayDeque<Integer> words = new ArrayDeque<>();
    private final Channel music = new Channel(), speech = new Channel(), effect = new Channel();
    /**
     * initial, lastSound and lastMusic are used only on the calling thread; active only on the
     * playback thread.
     */
    private boolean initial = true, lastSound, lastMusic, active;

    ZooAudio(AssetManager assets) {
        this.assets = assets;
        thread.start();
        playback = new Handler(thread.getLooper());
    }

    void update(JSONObject frame) {
        boolean sound = frame.optBoolean("sound");
        boolean background = sound && frame.optBoolean("music");
        JSONArray voice = frame.optJSONArray("voice");
        // A missing or null "fx" gives -1, meaning no effect.
        int fx = frame.isNull("fx") ? -1 : frame.optInt("fx");
        // Skip frames that change nothing, except the first one after a (re)start.
        if (!initial && lastSound == sound && lastMusic == background && voice == null && fx < 0)
            return;
        initial = false;
        lastSound = sound;
        lastMusic = background;
        int[] cues = null;
        if (voice != null) {
            cues = new int[voice.length()];
            for (int index = 0; index < cues.length; index++) cues[index] = voice.optInt(index);
        }
        // Final copy for the lambda.
        int[] speak = cues;
        playback.post(() -> {
            if (!active) return;
            // Music starts only when no player exists, so repeated frames don't restart the loop.
            if (background && music.player == null) music.play(210, 0.17f, true, null);
            if (!background) music.stop();
            if (!sound) {
                words.clear();
                speech.stop();
                effect.stop();
                return;
            }
            // A new voice list replaces whatever speech is still queued.
            if (speak != null) {
                words.clear();
                for (int cue : speak) words.add(cue);
                nextWord();
            }
            if (fx >= 0) effect.play(fx, 0.28f, false, null);
        });
    }

    void resume() {
        // Forces the next frame to reapply the music and sound state, since quiet stopped the
        // music.
        initial = true;
        playback.post(() -> active = true);
    }

    void suspend() {
        initial = true;
        playback.post(this::quiet);
    }

    /**
     * Each finished or failed cue calls this again through the channel's completion hook, so the
     * queue drains one cue at a time.
     */
    private void nextWord() {
        speech.stop();
        if (active && !words.isEmpty())
            speech.play(words.removeFirst(), 1f, false, this::nextWord);
    }

    private void quiet() {
        active = false;
        words.clear();
        speech.stop();
        effect.stop();
        music.stop();
    }

    @Override
    public void close() {
        playback.post(() -> {
            quiet();
            // Quits after quiet so tasks already queued still run.
            thread.quitSafely();
        });
    }

    private final class Channel {
        private MediaPlayer player;

        void stop() {
            MediaPlayer old = player;
            // The field is cleared before release so callbacks from the old player fail the
            // current-player check.
            player = null;
            if (old != null) old.release();
        }

        void play(int cue, float volume, boolean looping, Runnable afterCompletion) {
            stop();
            MediaPlayer next = new MediaPlayer();
            player = next;
            // Callbacks from a player that has since been replaced are ignored.
            Runnable end = () -> {
                if (player != next) return;
                stop();
                if (active && afterCompletion != null) afterCompletion.run();
            };
            try (AssetFileDescriptor source = assets.openFd("audio/" + cue + ".mp3")) {
                next.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                next.setDataSource(
                        source.getFileDescriptor(), source.getStartOffset(), source.getLength());
                next.setVolume(volume, volume);
                next.setLooping(looping);
                next.setOnPreparedListener(prepared -> {
                    // Preparation can finish after a replacement or suspension; only the current
                    // player starts, and only while active.
                    if (prepared == player && active) prepared.start();
                });
                next.setOnCompletionListener(completed -> end.run());
                // A playback error simply ends the cue.
                next.setOnErrorListener((broken, what, extra) -> {
                    end.run();
                    return true;
                });
                next.prepareAsync();
            } catch (Exception error) {
                // A missing asset or failed setup ends the cue like a completion, so speech moves
                // to the next word.
                end.run();
            }
        }
    }
}
