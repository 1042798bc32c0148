/*
 * Unchecked exception for monitoring failures that can carry the MonitorRule involved, invocation
 * counts, the name of the exceeded rule and its numeric limit. The many constructors set different
 * subsets of these. getMessage merges whichever are present into the text, so callers get rule
 * context without formatting it themselves.
 */
package io.toro.integrate.core.monitoring.exception;

import io.toro.integrate.core.monitoring.InvokeCount;
import io.toro.integrate.core.permissions.model.MonitorRule;

public class MonitorException extends RuntimeException {

  private MonitorRule monitorRule;
  private InvokeCount invokeCounts;
  private String ruleExceeded;
  /**
   * Stays 0 when a constructor without a limit is used. getMessage still prints it whenever
   * ruleExceeded is set.
   */
  private int limit;

  /**
   * Leaves the detail message null; getMessage then yields "" unless context fields are set.
   */
  public MonitorException() {

  }

  public MonitorException(String message) {
    super(message);
  }

  public MonitorException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Throwable's cause-only constructor sets the detail message to cause.toString() for a non-null
   * cause, and getMessage builds on that.
   */
  public MonitorException(Throwable cause) {
    super(cause);
  }

  /**
   * Lets subclasses turn off suppression and stack-trace capture, for example for cheap repeated
   * throws.
   */
  protected MonitorException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  public MonitorException(MonitorRule monitorRule) {
    this.monitorRule = monitorRule;
  }

  public MonitorException(String message, MonitorRule monitorRule) {
    super(message);
    this.monitorRule = monitorRule;
  }

  public MonitorException(String message, MonitorRule monitorRule, InvokeCount invokeCounts) {
    super(message);
    this.monitorRule = monitorRule;
    this.invokeCounts = invokeCounts;
  }

  public MonitorException(String message, Throwable cause, MonitorRule monitorRule) {
    super(message, cause);
    this.monitorRule = monitorRule;
  }

  public MonitorException(Throwable cause, MonitorRule monitorRule) {
    super(cause);
    this.monitorRule = monitorRule;
  }

  public MonitorException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace, MonitorRule monitorRule) {
    super(message, cause, enableSuppression, writableStackTrace);
    this.monitorRule = monitorRule;
  }

  /**
   * No detail message is set here, so getMessage output starts with a space, as in " Limit
   * exceeded (R1): perMinute: 10" for rule id R1, ruleExceeded perMinute and limit 10.
   */
  public MonitorException(MonitorRule monitorRule, String ruleExceeded, int limit) {
    this.monitorRule = monitorRule;
    this.ruleExceeded = ruleExceeded;
    this.limit = limit;
  }

  public MonitorException(MonitorRule monitorRule, InvokeCount invokeCounts, String ruleExceeded,
      int limit) {
    this.monitorRule = monitorRule;
    this.ruleExceeded = ruleExceeded;
    this.limit = limit;
    this.invokeCounts = invokeCounts;
  }

  public MonitorException(String message, MonitorRule monitorRule, String ruleExceeded, int limit) {
    super(message);
    this.monitorRule = monitorRule;
    this.ruleExceeded = ruleExceeded;
    this.limit = limit;
  }

  public MonitorException(String message, Throwable cause, MonitorRule monitorRule,
      String ruleExceeded, int limit) {
    super(message, cause);
    this.monitorRule = monitorRule;
    this.ruleExceeded = ruleExceeded;
    this.limit = limit;
  }

  public MonitorException(Throwable cause, MonitorRule monitorRule, String ruleExceeded,
      int limit) {
    super(cause);
    this.monitorRule = monitorRule;
    this.ruleExceeded = ruleExceeded;
    this.limit = limit;
  }

  public MonitorException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace, MonitorRule monitorRule, String ruleExceeded, int limit) {
    super(message, cause, enableSuppression, writableStackTrace);
    this.monitorRule = monitorRule;
    this.ruleExceeded = ruleExceeded;
    this.limit = limit;
  }

  public MonitorRule getMonitorRule() {
    return monitorRule;
  }

  public String getRuleExceeded() {
    return ruleExceeded;
  }

  public int getLimit() {
    return limit;
  }

  /**
   * Precedence is ruleExceeded first, then monitorRule alone, then the bare message. With message
   * "Blocked", a rule id of R1 and no ruleExceeded, the result is "Blocked (R1)". A null super
   * message is treated as "".
   */
  @Override
  public String getMessage() {
    String output = super.getMessage() != null ? super.getMessage() : "";
    if (ruleExceeded != null) {
      return output + " Limit exceeded "
          + (monitorRule != null ? "(" + monitorRule.getRuleId() + "): " : ": ") + ruleExceeded
          + ": " + limit;
    } else if (monitorRule != null) {
      return output + " (" + monitorRule.getRuleId() + ")";
    }
    return output;
  }
}
