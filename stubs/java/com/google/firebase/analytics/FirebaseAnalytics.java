/*
 * Stand-in for the Firebase Analytics SDK, which no registry here serves: only the members that
 * ZooActivity calls. Each event is written to the log with its parameters instead of being sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() { }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> values = new TreeMap<>();
        if (params != null)
            for (String key : params.keySet()) values.put(key, params.get(key));
        Log.i("FirebaseAnalytics", name + " " + values);
    }

    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";

        private Param() { }
    }

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";

        private Event() { }
    }
}
