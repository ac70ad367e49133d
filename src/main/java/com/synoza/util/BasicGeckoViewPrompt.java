package com.synoza.util;

import android.app.Activity;

import org.mozilla.geckoview.GeckoSession;

/**
 * The session's prompt delegate: page prompts (alert, confirm, file...) keep GeckoView's default
 * handling. filePickerRequestCode is the activity request code meant for file prompts.
 */
public class BasicGeckoViewPrompt implements GeckoSession.PromptDelegate {
    public int filePickerRequestCode;

    public BasicGeckoViewPrompt(Activity activity) {
    }
}
