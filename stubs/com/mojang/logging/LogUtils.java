// Stand-in for Mojang's com.mojang.logging.LogUtils: hands out slf4j loggers.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logger lookup by the calling class. */
public final class LogUtils {
    private LogUtils() {
    }

    /** A logger named after the class that calls this. */
    public static Logger getLogger() {
        String caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName();
        return LoggerFactory.getLogger(caller);
    }
}
