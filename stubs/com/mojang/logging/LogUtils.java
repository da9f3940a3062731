// Stand-in for the game's logging helper (host; not rebuilt).
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils
{
    private LogUtils()
    {}

    /** A logger named after the calling class. */
    public static Logger getLogger()
    {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();

        return LoggerFactory.getLogger(caller);
    }
}
