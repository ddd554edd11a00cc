// Stand-in for the maker's logging library: loggers that log through java.util.logging.
package com.sonyericsson.cs.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates loggers named after the class that asks for them.
 */
public final class LoggingHandler {

    private LoggingHandler() {
    }

    /**
     * Creates a logger named after the calling class.
     *
     * @return the logger
     */
    public static LoggerInterface createLogger() {
        Class<?> vCaller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        Logger vLogger = Logger.getLogger(vCaller.getName());
        return new LoggerInterface() {
            private void log(Level pLevel, String pMessage, Throwable pThrowable) {
                // The logger's class is named as the source, not this wrapper.
                vLogger.logp(pLevel, vLogger.getName(), null, pMessage, pThrowable);
            }

            @Override
            public void trace(Throwable pThrowable) {
                log(Level.FINEST, pThrowable.getMessage(), pThrowable);
            }

            @Override
            public void debug(String pMessage) {
                log(Level.FINE, pMessage, null);
            }

            @Override
            public void debug(String pMessage, Throwable pThrowable) {
                log(Level.FINE, pMessage, pThrowable);
            }

            @Override
            public void info(String pMessage) {
                log(Level.INFO, pMessage, null);
            }

            @Override
            public void warn(String pMessage, Throwable pThrowable) {
                log(Level.WARNING, pMessage, pThrowable);
            }

            @Override
            public void warn(String pErrorCode, String pMessage, Throwable pThrowable) {
                log(Level.WARNING, pErrorCode + ": " + pMessage, pThrowable);
            }

            @Override
            public void error(String pMessage) {
                log(Level.SEVERE, pMessage, null);
            }
        };
    }
}
