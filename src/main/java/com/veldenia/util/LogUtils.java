/*
 * Debug-logs an intent's summary through SLF4J, followed by each of its extras on a line of its
 * own.
 */
package com.veldenia.util;

import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;

public class LogUtils {

    /** Logs the intent's action and extras; a null intent is logged as such. */
    public static void logIntent(Logger logger, Intent intent) {
        if (intent == null) {
            logger.debug("intent: null");
            return;
        }
        logger.debug("intent: {}", intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // extras.get is called per key, so values of any type are logged through their
                // toString.
                logger.debug("  extra {} = {}", key, extras.get(key));
            }
        }
    }
}
