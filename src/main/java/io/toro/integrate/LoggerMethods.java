package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.util.ESBLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functions for printing messages and sending them to the underlying log engine.
 */
public final class LoggerMethods {

    /**
     * Every overload without a logger name uses this shared logger, so all of them log under the
     * category Integrate. It is resolved once, when the class loads.
     */
    private static final Logger logger = LoggerFactory.getLogger("Integrate");

    /**
     * The constructor is package-private rather than private because the instance method logger()
     * needs an object to be called on.
     */
    LoggerMethods() {
    }

    /*****************************************************
     * Logger functions                                  *
     ****************************************************/

    @GloopComment("Print a string to System.out")
    public static String print(String message) {
        // The message is returned unchanged so the call can sit inside an expression. A null
        // message prints the text null, and null is returned.
        System.out.print(message);
        return message;
    }

    @GloopComment("Println a string to System.out")
    public static String println(@GloopParameter("Message to print to System.out")
                                          String message) {
        // This works like print but adds a line separator.
        System.out.println(message);
        return message;
    }

    @GloopComment("Send a trace message to the underlying log engine with category `<loggerName>`")
    public static String trace(@GloopParameter(
                                        value = "Logger name",
                                        allowNull = false) String loggerName,
                               @GloopParameter("Message to print to log trace")
                                        String message) {
        // The logger is looked up by name on every call, so any string becomes its own category.
        // Null is kept out only by the allowNull=false declaration; this method does not check it.
        // With two String arguments the first is always the logger name, so trace(name, msg) and
        // trace(msg) log to different categories.
        LoggerFactory.getLogger(loggerName).trace(message);
        return message;
    }

    @GloopComment("Send a trace message to the underlying log engine with category `<loggerName>`, if trace messages are enabled for the category")
    public static String traceIfEnabled(@GloopParameter(
                                                 value = "Logger name",
                                                 allowNull = false) String loggerName,
                                        @GloopParameter("Message to print to log trace")
                                                 String message) {
        Logger namedLogger = LoggerFactory.getLogger(loggerName);
        // The explicit level check gives the same result as calling trace directly. The message is
        // already a finished String, so the check saves no message-building work.
        if (namedLogger.isTraceEnabled()) {
            namedLogger.trace(message);
        }
        return message;
    }

    @GloopComment("Send a debug message to the underlying log engine with category `<loggerName>`")
    public static String debug(@GloopParameter(
                                        value = "Logger name",
                                        allowNull = false) String loggerName,
                               @GloopParameter("Message to print to log debug")
                                        String message) {
        LoggerFactory.getLogger(loggerName).debug(message);
        return message;
    }

    @GloopComment("Send a debug message to the underlying log engine with category `<loggerName>`, if debug messages are enabled for the category")
    public static String debugIfEnabled(@GloopParameter(
                                                 value = "Logger name",
                                                 allowNull = false) String loggerName,
                                        @GloopParameter("Message to print to log debug")
                                                 String message) {
        Logger namedLogger = LoggerFactory.getLogger(loggerName);
        if (namedLogger.isDebugEnabled()) {
            namedLogger.debug(message);
        }
        return message;
    }

    @GloopComment("Send an info message to the underlying log engine with category `<loggerName>`")
    public static String info(@GloopParameter(
                                        value = "Logger name",
                                        allowNull = false) String loggerName,
                              @GloopParameter("Message to print to log info")
                                      String message) {
        LoggerFactory.getLogger(loggerName).info(message);
        return message;
    }

    @GloopComment("Send an info message to the underlying log engine with category `<loggerName>`, if info messages are enabled for the category")
    public static String infoIfEnabled(@GloopParameter(
                                                value = "Logger name",
                                                allowNull = false) String loggerName,
                                       @GloopParameter("Message to print to log info")
                                               String message) {
        Logger namedLogger = LoggerFactory.getLogger(loggerName);
        if (namedLogger.isInfoEnabled()) {
            namedLogger.info(message);
        }
        return message;
    }

    @GloopComment("Send a warn message to the underlying log engine with category `<loggerName>`")
    public static String warn(@GloopParameter(
                                       value = "Logger name",
                                       allowNull = false) String loggerName,
                              @GloopParameter("Message to print to log warn")
                                       String message) {
        LoggerFactory.getLogger(loggerName).warn(message);
        return message;
    }

    @GloopComment("Send a warn message to the underlying log engine, if warn messages are enabled for loggerName")
    public static String warnIfEnabled(@GloopParameter(
                                                value = "Logger name",
                                                allowNull = false) String loggerName,
                                       @GloopParameter("Message to print to log warn")
                                               String message) {
        Logger namedLogger = LoggerFactory.getLogger(loggerName);
        if (namedLogger.isWarnEnabled()) {
            namedLogger.warn(message);
        }
        return message;
    }

    @GloopComment("Send an error message to the underlying log engine with category `<loggerName>`")
    public static String error(@GloopParameter(
                                        value = "Logger name",
                                        allowNull = false) String loggerName,
                               @GloopParameter("Message to print to log error")
                                        String message) {
        LoggerFactory.getLogger(loggerName).error(message);
        return message;
    }

    @GloopComment("Send an error message and exception to the underlying log engine, if error messages are enabled " +
            "for loggerName")
    public static String error(@GloopParameter(
                                        value = "Logger name",
                                        allowNull = false) String loggerName,
                               @GloopParameter("Message to print to log error")
                                        String message,
                               @GloopParameter("The exception (throwable) to log")
                                        Throwable throwable) {
        // The throwable is passed as the last argument so the log engine prints its stack trace
        // with the message. In Java, error(name, null) does not compile, because null fits both
        // the String and the Throwable two-argument overloads; a cast picks one.
        LoggerFactory.getLogger(loggerName).error(message, throwable);
        return message;
    }

    @GloopComment("Send an error message to the underlying log engine with category `<loggerName>`, if error " +
            "messages are enabled for the category")
    public static String errorIfEnabled(@GloopParameter(
                                                 value = "Logger name",
                                                 allowNull = false) String loggerName,
                                        @GloopParameter("Message to print to log error")
                                                 String message) {
        Logger namedLogger = LoggerFactory.getLogger(loggerName);
        if (namedLogger.isErrorEnabled()) {
            namedLogger.error(message);
        }
        return message;
    }

    @GloopComment("Send an error message and exception to the underlying log engine, if error messages are enabled " +
            "for loggerName")
    public static String errorIfEnabled(@GloopParameter(
                                                value = "Logger name",
                                                allowNull = false) String loggerName,
                                        @GloopParameter("Message to print to log error")
                                               String message,
                                        @GloopParameter("The exception (throwable) to log")
                                               Throwable throwable) {
        // The level check runs first. When error is off for this name, neither the message nor the
        // stack trace is written.
        Logger namedLogger = LoggerFactory.getLogger(loggerName);
        if (namedLogger.isErrorEnabled()) {
            namedLogger.error(message, throwable);
        }
        return message;
    }

    @GloopParameter("The ESBLogger object")
    @GloopComment("<p>Gets a logger which allows groovy scripts to log to the underlying TORO Integrate logger</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     def logger = 'scriptName'.logger()\n" +
            "     logger.info( \"This is an example info log\" );\n" +
            "</pre>")
    public static ESBLogger logger(
        @GloopParameter("The name to give to the logger") String scriptName
    ) {
        // A new ESBLogger wrapper is created on each call. Callers that log often can keep the
        // returned object instead of asking again.
        return new ESBLogger(LoggerFactory.getLogger(scriptName));
    }

    @GloopParameter("The ESBLogger object")
    @GloopComment("<p>Gets a logger which allows groovy scripts to log to the underlying TORO Integrate logger</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     def logger = getClass().logger()\n" +
            "     logger.info( \"This is an example info log\" );\n" +
            "</pre>")
    public static ESBLogger logger(
        @GloopParameter("The class to attach the logger to") Class clazz
    ) {
        // The Class goes to ESBLogger as is, unlike the String overload, which resolves the logger
        // through LoggerFactory first.
        return new ESBLogger(clazz);
    }

    @GloopParameter("The ESBLogger object")
    @GloopComment("<p>Gets a logger named <code>groovy</code>" +
            "which allows groovy scripts to log to the underlying TORO Integrate\n" +
            "logger</p> " +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     def logger = logger()\n" +
            "     logger.info( \"This is an example info log\" );\n" +
            "</pre>")
    public ESBLogger logger() {
        // This call resolves to the static String overload, so the category is always the fixed
        // name groovy.
        return logger("groovy");
    }

    @GloopParameter("The ESBLogger object")
    @GloopComment("<p>Gets a logger which allows groovy scripts to log to the underlying TORO Integrate logger</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "   'log message goes here'.logTo( 'my groovy logger' );\n" +
            "</pre>")
    public static String logTo(
        @GloopParameter("The message to log") String message,
        @GloopParameter("The name of the logger") String scriptName
    ) {
        // This always logs at info level and builds a fresh ESBLogger for every message. It
        // returns the message, not the logger.
        logger(scriptName).info(message);
        return message;
    }

    /**
     * Send a trace message to the underlying log engine with category {@code Integrate}
     *
     * @param message The message to log
     * @return the trace message
     */
    @GloopParameter("the trace message")
    @GloopComment("Send a trace message to the underlying log engine with category `Integrate`")
    public static String trace(
        @GloopParameter("Message to print to log trace") String message
    ) {
        // The single-argument form always goes to the shared Integrate logger, never to a named
        // one.
        logger.trace(message);
        return message;
    }

    /**
     * Send a trace message to the underlying log engine with category {@code Integrate}, if trace messages are enabled for the
     * category
     *
     * @param message The message to log
     * @return the trace message
     */
    @GloopParameter("the trace message")
    @GloopComment("Send a trace message to the underlying log engine with category `Integrate`, if trace " +
            "messages are enabled for the category")
    public static String traceIfEnabled(
        @GloopParameter("Message to print to log trace") String message
    ) {
        // Only the level of the shared Integrate logger is checked here. Levels set for other
        // named categories play no part.
        if (logger.isTraceEnabled()) {
            logger.trace(message);
        }
        return message;
    }

    /**
     * Gets a logger named {@code Integrate} and then sends a debug message to it
     *
     * @param message The debug message
     * @return the debug message
     */
    @GloopParameter("the debug message")
    @GloopComment("Gets a logger named `Integrate` and then sends a debug message to it")
    public static String debug(
        @GloopParameter("Message to print to log debug") String message
    ) {
        logger.debug(message);
        return message;
    }

    /**
     * Send a debug message to the underlying log engine with category {@code Integrate}, if debug messages are enabled for
     * the category
     *
     * @param message The message to log
     * @return the debug message
     */
    @GloopParameter("the debug message")
    @GloopComment("Send a debug message to the underlying log engine with category `Integrate`, if debug " +
            "messages are enabled for the category")
    public static String debugIfEnabled(
        @GloopParameter("Message to print to log debug") String message
    ) {
        if (logger.isDebugEnabled()) {
            logger.debug(message);
        }
        return message;
    }

    /**
     * Send an info message to the underlying log engine with category {@code Integrate}
     *
     * @param message The message to log
     * @return the info message
     */
    @GloopParameter("the info message")
    @GloopComment("Send an info message to the underlying log engine with category `Integrate`, if info " +
            "messages are enabled for the category")
    public static String info(
        @GloopParameter("Message to print to log info") String message
    ) {
        // This logs at info whenever it is called. The only level check is the one inside the
        // logger itself.
        logger.info(message);
        return message;
    }

    /**
     * Send an info message to the underlying log engine with category {@code Integrate}, if info messages are enabled for
     * the category
     *
     * @param message The message to log
     * @return the info message
     */
    @GloopParameter("the info message")
    @GloopComment("Send an info message to the underlying log engine with category `Integrate`, if info " +
            "messages are enabled for the category")
    public static String infoIfEnabled(
        @GloopParameter("Message to print to log info") String message
    ) {
        if (logger.isInfoEnabled()) {
            logger.info(message);
        }
        return message;
    }

    /**
     * Send a warn message to the underlying log engine with category {@code Integrate}
     *
     * @param message The message to log
     * @return a String representation of the logged message
     */
    @GloopParameter("the warn message")
    @GloopComment("Send a warn message to the underlying log engine with category `Integrate`")
    public static String warn(
            @GloopParameter("Message to print to log warn") String message
    ) {
        logger.warn(message);
        return message;
    }

    /**
     * Send a warn message to the underlying log engine with category {@code Integrate}, if warn messages are enabled for the
     * category
     *
     * @param message The message to log
     * @return a String representation of the logged message
     */
    @GloopParameter("the warn message")
    @GloopComment("Send a warn message to the underlying log engine with category `Integrate`, if warn " +
            "messages are enabled for the category")
    public static String warnIfEnabled(
        @GloopParameter("Message to print to log warn") String message
    ) {
        if (logger.isWarnEnabled()) {
            logger.warn(message);
        }
        return message;
    }

    /**
     * Send an error message to the underlying log engine with category {@code Integrate}
     *
     * @param message The message to log
     * @return The error message
     */
    @GloopParameter("the error message")
    @GloopComment("Send an error message to the underlying log engine with category `Integrate`")
    public static String error(
            @GloopParameter("Message to print to log error")
                    String message) {
        logger.error(message);
        return message;
    }

    /**
     * Send an error message and exception to the underlying log engine
     *
     * @param message The message to log
     * @param throwable The exception
     * @return The error message
     */
    @GloopParameter("the error message")
    @GloopComment("Send an error message and exception to the underlying log engine")
    public static String error(@GloopParameter("Message to print to log error") String message,
                               @GloopParameter("The exception (throwable) to log") Throwable throwable) {
        // This pairs with error(String, String). A Throwable second argument selects this
        // Integrate overload, while a String selects the named-logger one.
        logger.error(message, throwable);
        return message;
    }

    /**
     * Send an error message to the underlying log engine with category {@code Integrate}, if error messages are enabled for the category
     *
     * @param message The message to log
     * @return The error message
     */
    @GloopParameter("the error message")
    @GloopComment("Send an error message to the underlying log engine with category `Integrate`, if error " +
            "messages are enabled for the category")
    public static String errorIfEnabled(@GloopParameter("Message to print to log error") String message) {
        if (logger.isErrorEnabled()) {
            logger.error(message);
        }
        return message;
    }

    /**
     * Send an error message and exception to the underlying log engine, if error messages are enabled for category
     * {@code Integrate}
     *
     * @param message The message to log
     * @param throwable The exception
     * @return The error message
     */
    @GloopParameter("the error message")
    @GloopComment("Send an error message and exception to the underlying log engine, if error messages are " +
            "enabled for category `Integrate`")
    public static String errorIfEnabled(
            @GloopParameter("Message to print to log error") String message,
            @GloopParameter("The exception (throwable) to log") Throwable throwable
    ) {
        // Both the message and the stack trace are skipped when error is disabled for Integrate.
        if (logger.isErrorEnabled()) {
            logger.error(message, throwable);
        }
        return message;
    }
}
