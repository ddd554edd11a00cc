// Stand-in for the maker's logging library: the logger members that the bundle calls.
package com.sonyericsson.cs.logging;

/**
 * A logger of one class.
 */
public interface LoggerInterface {

    /**
     * Logs a message at trace level.
     *
     * @param pThrowable the throwable to log
     */
    void trace(Throwable pThrowable);

    /**
     * Logs a message at debug level.
     *
     * @param pMessage the message
     */
    void debug(String pMessage);

    /**
     * Logs a message and a throwable at debug level.
     *
     * @param pMessage the message
     * @param pThrowable the throwable
     */
    void debug(String pMessage, Throwable pThrowable);

    /**
     * Logs a message at info level.
     *
     * @param pMessage the message
     */
    void info(String pMessage);

    /**
     * Logs a message and a throwable at warning level.
     *
     * @param pMessage the message
     * @param pThrowable the throwable
     */
    void warn(String pMessage, Throwable pThrowable);

    /**
     * Logs a message with its error code and a throwable at warning level.
     *
     * @param pErrorCode the error code
     * @param pMessage the message
     * @param pThrowable the throwable
     */
    void warn(String pErrorCode, String pMessage, Throwable pThrowable);

    /**
     * Logs a message at error level.
     *
     * @param pMessage the message
     */
    void error(String pMessage);
}
