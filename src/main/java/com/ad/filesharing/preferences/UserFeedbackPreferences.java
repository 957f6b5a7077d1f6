/*
 * Stores one boolean in the private user_feedback_preferences file. The value reads as false until
 * it is first set, and it survives restarts.
 */
package com.ad.filesharing.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the user has given feedback, so the home screen's prompt stops for good.
 */
public class UserFeedbackPreferences {
    private static final String PREFERENCES_NAME = "user_feedback_preferences";
    private static final String KEY_USER_FEEDBACK = "user_feedback";

    private final SharedPreferences preferences;

    public UserFeedbackPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isUserFeedback() {
        return preferences.getBoolean(KEY_USER_FEEDBACK, false);
    }

    public void setUserFeedback(boolean userFeedback) {
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        preferences.edit().putBoolean(KEY_USER_FEEDBACK, userFeedback).apply();
    }
}
