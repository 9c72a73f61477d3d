package org.b;

import org.slf4j.LoggerFactory;

/**
 * Adapter for a shrunk library name: org.slf4j.LoggerFactory; a(Class) is getLogger.
 */
public class c_2 {

    public static b_2 a(Class<?> type) {
        return new b_2(LoggerFactory.getLogger(type));
    }
}
