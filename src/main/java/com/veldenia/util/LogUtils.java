package com.veldenia.util;

import android.content.Intent;
import android.os.Bundle;

import org.b.b_2;

public class LogUtils {

    /** Logs the intent's action and extras; a null intent is logged as such. */
    public static void logIntent(b_2 logger, Intent intent) {
        if (intent == null) {
            logger.a("intent: null");
            return;
        }
        logger.a("intent: {}", intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                logger.a("  extra {} = {}", key, extras.get(key));
            }
        }
    }
}
