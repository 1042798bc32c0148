/*
 * Wraps an SLF4J Logger so each message or format string it logs, at every level, starts with the
 * braced prefix and an arrow; with prefix "job", info("started") reaches the delegate as "{job} ->
 * started". Level checks and getName pass straight through to the wrapped logger. Markers,
 * arguments and throwables are forwarded unchanged, so placeholder filling, marker handling and
 * stack traces stay with the delegate.
 */
package io.toro.integrate.core.util;

import com.google.common.base.Strings;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Logger that appends prefix to log messages
 */
@SuppressWarnings("Duplicates")
public final class PrefixingLogger implements Logger {
  /**
   * The delegate that receives every call; it is checked non-null in the constructor, so no method
   * needs its own null check.
   */
  private final Logger logger;
  //Already formatted to `{prefix}`
  private final String prefix;

  /**
   * Separator placed between the braced prefix and the caller's text.
   */
  private static final String ARROW = " -> ";

  /**
   * The logger is checked before the prefix, so when both are bad a NullPointerException is thrown
   * rather than IllegalArgumentException.
   */
  public PrefixingLogger(final String prefix, final Logger logger) {
    this.logger = Objects.requireNonNull(logger, "Logger must not be null");
    // Null and empty prefixes are refused, and so is "{}", which would be stored as "{{}}"; that
    // holds the SLF4J anchor "{}" and would take the first argument meant for the caller's format.
    if ("{}".equals(prefix) || Strings.isNullOrEmpty(prefix)) {
      throw new IllegalArgumentException("Prefix must not be '" + prefix + "'");
    }
    // Built once here so each logging call only concatenates; "job" is stored as "{job}", which
    // SLF4J does not treat as a placeholder because only an empty brace pair is one.
    this.prefix = "{".concat(prefix).concat("}");
  }

  /**
   * Creates the delegate through LoggerFactory under the class's name, then runs the same checks
   * as the main constructor.
   */
  public PrefixingLogger(final String prefix, final Class clazz) {
    this(prefix, LoggerFactory.getLogger(clazz));
  }

  @Override
  public String getName() {
    return logger.getName();
  }

  @Override
  public boolean isTraceEnabled() {
    // Level checks ignore the prefix, so callers guarding costly messages get the delegate's own
    // answer.
    return logger.isTraceEnabled();
  }

  @Override
  public boolean isTraceEnabled(Marker marker) {
    return logger.isTraceEnabled(marker);
  }

  @Override
  public void trace(String msg) {
    // String.concat throws NullPointerException when msg is null, so a null message fails here
    // before reaching the delegate.
    logger.trace(prefix.concat(ARROW).concat(msg));
  }

  @Override
  public void trace(String format, Object arg) {
    // Only the local parameter is reassigned and the caller's string is untouched. With format
    // "took {} ms" and arg 5, the output is "{job} -> took 5 ms".
    format = prefix.concat(ARROW).concat(format);
    logger.trace(format, arg);
  }

  @Override
  public void trace(String format, Object arg1, Object arg2) {
    format = prefix.concat(ARROW).concat(format);
    logger.trace(format, arg1, arg2);
  }

  @Override
  public void trace(String format, Object... arguments) {
    // The array is forwarded as is, so SLF4J's rule that a trailing Throwable is logged as the
    // exception still applies.
    format = prefix.concat(ARROW).concat(format);
    logger.trace(format, arguments);
  }

  @Override
  public void trace(String msg, Throwable t) {
    // The throwable stays a separate argument so its stack trace is kept rather than folded into
    // the text.
    logger.trace(prefix.concat(ARROW).concat(msg), t);
  }

  @Override
  public void trace(Marker marker, String msg) {
    // The marker goes first and unchanged, so marker-based filtering in the delegate sees the same
    // marker.
    logger.trace(marker, prefix.concat(ARROW).concat(msg));
  }

  @Override
  public void trace(Marker marker, String format, Object arg) {
    format = prefix.concat(ARROW).concat(format);
    logger.trace(marker, format, arg);
  }

  @Override
  public void trace(Marker marker, String format, Object arg1, Object arg2) {
    format = prefix.concat(ARROW).concat(format);
    logger.trace(marker, format, arg1, arg2);
  }

  @Override
  public void trace(Marker marker, String format, Object... argArray) {
    format = prefix.concat(ARROW).concat(format);
    logger.trace(marker, format, argArray);
  }

  @Override
  public void trace(Marker marker, String msg, Throwable t) {
    logger.trace(marker, prefix.concat(ARROW).concat(msg), t);
  }

  @Override
  public boolean isDebugEnabled() {
    // Same pass-through as the trace checks; the debug methods below repeat the trace pattern at
    // debug level.
    return logger.isDebugEnabled();
  }

  @Override
  public boolean isDebugEnabled(Marker marker) {
    return logger.isDebugEnabled(marker);
  }

  @Override
  public void debug(String msg) {
    logger.debug(prefix.concat(ARROW).concat(msg));
  }

  @Override
  public void debug(String format, Object arg) {
    format = prefix.concat(ARROW).concat(format);
    logger.debug(format, arg);
  }

  @Override
  public void debug(String format, Object arg1, Object arg2) {
    format = prefix.concat(ARROW).concat(format);
    logger.debug(format, arg1, arg2);
  }

  @Override
  public void debug(String format, Object... arguments) {
    format = prefix.concat(ARROW).concat(format);
    // A null format makes concat throw NullPointerException here too, as in every prefixing
    // method.
    logger.debug(format, arguments);
  }

  @Override
  public void debug(String msg, Throwable t) {
    logger.debug(prefix.concat(ARROW).concat(msg), t);
  }

  @Override
  public void debug(Marker marker, String msg) {
    logger.debug(marker, prefix.concat(ARROW).concat(msg));
  }

  @Override
  public void debug(Marker marker, String format, Object arg) {
    format = prefix.concat(ARROW).concat(format);
    logger.debug(marker, format, arg);
  }

  @Override
  public void debug(Marker marker, String format, Object arg1, Object arg2) {
    format = prefix.concat(ARROW).concat(format);
    logger.debug(marker, format, arg1, arg2);
  }

  @Override
  public void debug(Marker marker, String format, Object... arguments) {
    format = prefix.concat(ARROW).concat(format);
    logger.debug(marker, format, arguments);
  }

  @Override
  public void debug(Marker marker, String msg, Throwable t) {
    logger.debug(marker, prefix.concat(ARROW).concat(msg), t);
  }

  @Override
  public boolean isInfoEnabled() {
    return logger.isInfoEnabled();
  }

  @Override
  public boolean isInfoEnabled(Marker marker) {
    return logger.isInfoEnabled(marker);
  }

  @Override
  public void info(String msg) {
    logger.info(prefix.concat(ARROW).concat(msg));
  }

  @Override
  public void info(String format, Object arg) {
    format = prefix.concat(ARROW).concat(format);
    logger.info(format, arg);
  }

  @Override
  public void info(String format, Object arg1, Object arg2) {
    format = prefix.concat(ARROW).concat(format);
    logger.info(format, arg1, arg2);
  }

  @Override
  public void info(String format, Object... arguments) {
    format = prefix.concat(ARROW).concat(format);
    logger.info(format, arguments);
  }

  @Override
  public void info(String msg, Throwable t) {
    // The prefix goes onto the message text only; the throwable's own message is printed by the
    // delegate without it.
    logger.info(prefix.concat(ARROW).concat(msg), t);
  }

  @Override
  public void info(Marker marker, String msg) {
    logger.info(marker, prefix.concat(ARROW).concat(msg));
  }

  @Override
  public void info(Marker marker, String format, Object arg) {
    format = prefix.concat(ARROW).concat(format);
    logger.info(marker, format, arg);
  }

  @Override
  public void info(Marker marker, String format, Object arg1, Object arg2) {
    format = prefix.concat(ARROW).concat(format);
    logger.info(marker, format, arg1, arg2);
  }

  @Override
  public void info(Marker marker, String format, Object... arguments) {
    format = prefix.concat(ARROW).concat(format);
    logger.info(marker, format, arguments);
  }

  @Override
  public void info(Marker marker, String msg, Throwable t) {
    logger.info(marker, prefix.concat(ARROW).concat(msg), t);
  }

  @Override
  public boolean isWarnEnabled() {
    return logger.isWarnEnabled();
  }

  @Override
  public boolean isWarnEnabled(Marker marker) {
    return logger.isWarnEnabled(marker);
  }

  @Override
  public void warn(String msg) {
    // Warn output follows the same shape, for example "{job} -> disk low" for the message "disk
    // low".
    logger.warn(prefix.concat(ARROW).concat(msg));
  }

  @Override
  public void warn(String format, Object arg) {
    format = prefix.concat(ARROW).concat(format);
    logger.warn(format, arg);
  }

  /**
   * The varargs overload sits before the two-argument one here, unlike the other levels; the
   * compiler picks the overload from argument types, not from this order.
   */
  @Override
  public void warn(String format, Object... arguments) {
    format = prefix.concat(ARROW).concat(format);
    logger.warn(format, arguments);
  }

  @Override
  public void warn(String format, Object arg1, Object arg2) {
    format = prefix.concat(ARROW).concat(format);
    logger.warn(format, arg1, arg2);
  }

  @Override
  public void warn(String msg, Throwable t) {
    logger.warn(prefix.concat(ARROW).concat(msg), t);
  }

  @Override
  public void warn(Marker marker, String msg) {
    logger.warn(marker, prefix.concat(ARROW).concat(msg));
  }

  @Override
  public void warn(Marker marker, String format, Object arg) {
    format = prefix.concat(ARROW).concat(format);
    logger.warn(marker, format, arg);
  }

  @Override
  public void warn(Marker marker, String format, Object arg1, Object arg2) {
    format = prefix.concat(ARROW).concat(format);
    logger.warn(marker, format, arg1, arg2);
  }

  @Override
  public void warn(Marker marker, String format, Object... arguments) {
    format = prefix.concat(ARROW).concat(format);
    logger.warn(marker, format, arguments);
  }

  @Override
  public void warn(Marker marker, String msg, Throwable t) {
    logger.warn(marker, prefix.concat(ARROW).concat(msg), t);
  }

  @Override
  public boolean isErrorEnabled() {
    return logger.isErrorEnabled();
  }

  @Override
  public boolean isErrorEnabled(Marker marker) {
    return logger.isErrorEnabled(marker);
  }

  @Override
  public void error(String msg) {
    logger.error(prefix.concat(ARROW).concat(msg));
  }

  @Override
  public void error(String format, Object arg) {
    format = prefix.concat(ARROW).concat(format);
    logger.error(format, arg);
  }

  @Override
  public void error(String format, Object arg1, Object arg2) {
    format = prefix.concat(ARROW).concat(format);
    logger.error(format, arg1, arg2);
  }

  @Override
  public void error(String format, Object... arguments) {
    format = prefix.concat(ARROW).concat(format);
    // With format "{} of {} failed" and arguments 2 and 3, the delegate writes "{job} -> 2 of 3
    // failed".
    logger.error(format, arguments);
  }

  @Override
  public void error(String msg, Throwable t) {
    logger.error(prefix.concat(ARROW).concat(msg), t);
  }

  @Override
  public void error(Marker marker, String msg) {
    logger.error(marker, prefix.concat(ARROW).concat(msg));
  }

  @Override
  public void error(Marker marker, String format, Object arg) {
    format = prefix.concat(ARROW).concat(format);
    logger.error(marker, format, arg);
  }

  @Override
  public void error(Marker marker, String format, Object arg1, Object arg2) {
    format = prefix.concat(ARROW).concat(format);
    logger.error(marker, format, arg1, arg2);
  }

  @Override
  public void error(Marker marker, String format, Object... arguments) {
    format = prefix.concat(ARROW).concat(format);
    logger.error(marker, format, arguments);
  }

  @Override
  public void error(Marker marker, String msg, Throwable t) {
    // Marker, prefixed text and throwable all reach the delegate, which decides whether and how
    // each is rendered.
    logger.error(marker, prefix.concat(ARROW).concat(msg), t);
  }
}
