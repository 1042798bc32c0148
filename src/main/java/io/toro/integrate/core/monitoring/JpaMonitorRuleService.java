/*
 * Stores monitor rules through JPA. Each call runs in its own transaction. Saving checks the
 * rule's bean-validation constraints first, then merges it and copies the generated id back onto
 * the caller's object. Reads list all rules by id, enabled rules by priority, or one rule by id or
 * by name.
 */
package io.toro.integrate.core.monitoring;

import io.toro.integrate.common.orm.EntityTransactions;
import io.toro.integrate.core.permissions.model.MonitorRule;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;

/**
 * The monitor rules in the program's own database.
 */
public class JpaMonitorRuleService implements MonitorRuleService {

    private final EntityManagerFactory entityManagerFactory;
    /**
     * Built once per service and reused for every save.
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    public JpaMonitorRuleService(EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
    }

    @Override
    public void deleteMonitorRule(Long monitorRuleId) {
        EntityTransactions.inTransaction(entityManagerFactory, manager -> {
            // Deleting an id that does not exist does nothing and raises no error.
            MonitorRule rule = manager.find(MonitorRule.class, monitorRuleId);
            if (rule != null) {
                manager.remove(rule);
            }
            return rule;
        });
    }

    /** @throws ConstraintViolationException when the rule breaks its constraints, a name missing say */
    @Override
    public void saveMonitorRule(MonitorRule monitorRule) {
        Set<ConstraintViolation<MonitorRule>> violations = validator.validate(monitorRule);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException("Monitor rule is not valid: " + violations, violations);
        }
        // Merge returns a managed copy and leaves the argument untouched. The id is copied back so
        // a newly created rule's caller can see its generated id.
        MonitorRule saved = EntityTransactions.inTransaction(entityManagerFactory, manager -> manager.merge(monitorRule));
        monitorRule.setRuleId(saved.getRuleId());
    }

    @Override
    public List<MonitorRule> getAllMonitorRules() {
        return EntityTransactions.inTransaction(entityManagerFactory,
                manager -> manager.createQuery("select r from MonitorRule r order by r.ruleId", MonitorRule.class).getResultList());
    }

    /** @return the enabled rules, by priority */
    @Override
    public List<MonitorRule> getEnabledMonitorRules() {
        return EntityTransactions.inTransaction(entityManagerFactory, manager -> manager.createQuery(
                "select r from MonitorRule r where r.enabled = true order by r.priority", MonitorRule.class).getResultList());
    }

    @Override
    public MonitorRule getMonitorRule(Long monitorRuleId) {
        // A null id returns null without opening a transaction.
        return monitorRuleId == null ? null
                : EntityTransactions.inTransaction(entityManagerFactory, manager -> manager.find(MonitorRule.class, monitorRuleId));
    }

    /** @return the rule of that name (the callers pass a rule's name), or null */
    @Override
    public MonitorRule getMonitorRule(String ruleId) {
        List<MonitorRule> found = EntityTransactions.inTransaction(entityManagerFactory, manager -> manager.createQuery(
                "select r from MonitorRule r where r.name = :name", MonitorRule.class).setParameter("name", ruleId).getResultList());
        // When several rules share the name, the first one the query returns is used.
        return found.isEmpty() ? null : found.get(0);
    }
}
