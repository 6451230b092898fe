/* Stand-in for android-browser-helper's SessionStore: one custom-tabs session per task. */
package com.google.androidbrowserhelper.trusted;

public final class SessionStore {
    private SessionStore() {}

    public static int makeSessionId(int taskId) {
        return taskId;
    }
}
