package org.b;

import org.slf4j.Logger;

/**
 * Adapter for a shrunk library name: org.slf4j.Logger; a(…) is debug(…) and b(…) is warn(…).
 */
public class b_2 {

    private final Logger logger;

    b_2(Logger logger) {
        this.logger = logger;
    }

    public void a(String message) {
        logger.debug(message);
    }

    public void a(String format, Object argument) {
        logger.debug(format, argument);
    }

    public void a(String format, Object first, Object second) {
        logger.debug(format, first, second);
    }

    public void a(String format, Object... arguments) {
        logger.debug(format, arguments);
    }

    public void a(String message, Throwable error) {
        logger.debug(message, error);
    }

    public void b(String message) {
        logger.warn(message);
    }

    public void b(String format, Object argument) {
        logger.warn(format, argument);
    }
}
