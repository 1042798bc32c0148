/*
 * Result of evaluating one invocation: the MonitorRule that applied and the InvokeSummary of
 * counts and costs. Nothing is validated or copied, and there is no value equality.
 */
package io.toro.integrate.core.monitoring;

import io.toro.integrate.core.permissions.model.MonitorRule;

public final class MonitorStats {

  private MonitorRule monitorRule;
  private InvokeSummary invokeSummary;

  public MonitorStats(MonitorRule monitorRule, InvokeSummary invokeSummary) {
    this.monitorRule = monitorRule;
    this.invokeSummary = invokeSummary;
  }

  public MonitorRule getMonitorRule() {
    return monitorRule;
  }

  public InvokeSummary getInvokeSummary() {
    return invokeSummary;
  }

  @Override
  public String toString() {
    // InvokeSummary does not override toString, so that part prints in Object's default
    // class-and-hash form.
    return "MonitorStats [monitorRule=" + monitorRule + ", invokeSummary=" + invokeSummary + "]";
  }
}
