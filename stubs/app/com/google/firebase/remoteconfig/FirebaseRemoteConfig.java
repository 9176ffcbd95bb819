// Stand-in for Firebase Remote Config (not served here): fetchAndActivate() reads the properties
// file named by the system property "remoteconfig.file" and activates its values; with no such
// setting, or a file that can't be read, the fetch fails and the active values stay as they were.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class FirebaseRemoteConfig {
    public static final String SOURCE_PROPERTY = "remoteconfig.file";

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Properties active = new Properties();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Completes with true when the fetched values differ from the active ones. */
    public synchronized Task<Boolean> fetchAndActivate() {
        // The returned task is already complete, unlike Firebase, whose fetch goes over the
        // network and completes later.
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        String path = System.getProperty(SOURCE_PROPERTY);
        if (path == null) {
            source.setException(new IOException("no remote config source set (" + SOURCE_PROPERTY + ")"));
            return source.getTask();
        }
        Properties fetched = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            fetched.load(in);
        } catch (IOException e) {
            source.setException(e);
            return source.getTask();
        }
        boolean changed = !fetched.equals(active);
        active.clear();
        active.putAll(fetched);
        source.setResult(changed);
        return source.getTask();
    }

    public synchronized String getString(String key) {
        return active.getProperty(key, "");
    }

    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(active.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
