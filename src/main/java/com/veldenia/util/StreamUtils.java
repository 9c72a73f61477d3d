/*
 * Closes a stream during cleanup without letting a close error hide the failure that caused the
 * cleanup.
 */
package com.veldenia.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

    /**
     * Closes the stream if there is one. When the caller is already failing, a close error is
     * dropped so the first failure is the one reported.
     */
    public static void closeStream(Closeable stream, Exception failure) throws IOException {
        // A null stream is allowed and does nothing.
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // With no earlier failure the close error is rethrown; otherwise it is swallowed.
            if (failure == null) {
                throw e;
            }
        }
    }
}
