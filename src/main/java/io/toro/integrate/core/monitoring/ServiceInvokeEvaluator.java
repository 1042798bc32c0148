package io.toro.integrate.core.monitoring;

import io.toro.integrate.core.monitoring.exception.MonitorLimitException;

/**
 * Evaluates the invoke counts, throwing a MonitorLimitException if the monitor limits are exceeded.
 */
public interface ServiceInvokeEvaluator {

  /**
   * Returns the stats on success. A limit breach is thrown as MonitorLimitException instead.
   */
  MonitorStats evaluate(MonitorInvoke monitorInvoke) throws MonitorLimitException;

}
