/*
 * Contract for persisting, deleting and looking up MonitorRule records, by numeric id or by string
 * rule id, and for listing either all rules or only enabled ones.
 */
package io.toro.integrate.core.monitoring;

import io.toro.integrate.core.permissions.model.MonitorRule;

import java.util.List;

public interface MonitorRuleService {

  void deleteMonitorRule(Long monitorRuleId);

  void saveMonitorRule(MonitorRule monitorRule);

  List<MonitorRule> getAllMonitorRules();

  List<MonitorRule> getEnabledMonitorRules();

  MonitorRule getMonitorRule(Long monitorRuleId);

  MonitorRule getMonitorRule(String ruleId);

}
