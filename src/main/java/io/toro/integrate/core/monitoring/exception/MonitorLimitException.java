/*
 * Subtype of MonitorException signalling that a monitor limit was exceeded.
 * ServiceInvokeEvaluator.evaluate declares it for that case, so callers can catch it apart from
 * other monitoring failures. It adds no state or behaviour: every constructor passes its arguments
 * unchanged to the MonitorException constructor with the same parameters. Message formatting and
 * the rule, limit and ruleExceeded getters are inherited.
 */
package io.toro.integrate.core.monitoring.exception;

import io.toro.integrate.core.monitoring.InvokeCount;
import io.toro.integrate.core.permissions.model.MonitorRule;

public class MonitorLimitException extends MonitorException {

  /**
   * Detail message and all context fields stay unset, so getMessage returns "".
   */
  public MonitorLimitException() {
  }

  /**
   * Carries the counts observed when the limit was hit, along with the rule, the exceeded rule
   * name and the limit; getMessage shows the rule id, the name and the limit.
   */
  public MonitorLimitException(MonitorRule monitorRule, InvokeCount invokeCounts,
      String ruleExceeded, int limit) {
    super(monitorRule, invokeCounts, ruleExceeded, limit);
  }

  public MonitorLimitException(MonitorRule monitorRule, String ruleExceeded, int limit) {
    super(monitorRule, ruleExceeded, limit);
  }

  public MonitorLimitException(MonitorRule monitorRule) {
    super(monitorRule);
  }

  /**
   * Sets the counts but not ruleExceeded, so getMessage appends only the rule id when the rule is
   * non-null.
   */
  public MonitorLimitException(String message, MonitorRule monitorRule,
      InvokeCount invokeCounts) {
    super(message, monitorRule, invokeCounts);
  }

  public MonitorLimitException(String message, MonitorRule monitorRule, String ruleExceeded,
      int limit) {
    super(message, monitorRule, ruleExceeded, limit);
  }

  public MonitorLimitException(String message, MonitorRule monitorRule) {
    super(message, monitorRule);
  }

  public MonitorLimitException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace, MonitorRule monitorRule, String ruleExceeded, int limit) {
    super(message, cause, enableSuppression, writableStackTrace, monitorRule, ruleExceeded, limit);
  }

  public MonitorLimitException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace, MonitorRule monitorRule) {
    super(message, cause, enableSuppression, writableStackTrace, monitorRule);
  }

  /**
   * Public here even though the matching parent constructor is protected; passing false for both
   * flags disables suppressed exceptions and the stack trace.
   */
  public MonitorLimitException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  public MonitorLimitException(String message, Throwable cause, MonitorRule monitorRule,
      String ruleExceeded, int limit) {
    super(message, cause, monitorRule, ruleExceeded, limit);
  }

  public MonitorLimitException(String message, Throwable cause, MonitorRule monitorRule) {
    super(message, cause, monitorRule);
  }

  public MonitorLimitException(String message, Throwable cause) {
    super(message, cause);
  }

  public MonitorLimitException(String message) {
    super(message);
  }

  public MonitorLimitException(Throwable cause, MonitorRule monitorRule, String ruleExceeded,
      int limit) {
    super(cause, monitorRule, ruleExceeded, limit);
  }

  public MonitorLimitException(Throwable cause, MonitorRule monitorRule) {
    super(cause, monitorRule);
  }

  /**
   * A non-null cause becomes the detail message via cause.toString(), and no rule context is
   * attached.
   */
  public MonitorLimitException(Throwable cause) {
    super(cause);
  }

}
