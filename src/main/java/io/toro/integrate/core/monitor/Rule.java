/*
 * Groups the enums that monitor rules use to select users and to choose how their invoke limits
 * count time windows.
 */
package io.toro.integrate.core.monitor;

/**
 * The vocabulary of monitor rules: whose invocations a rule matches, and how its limits count.
 */
public interface Rule {

    interface Matcher {

        enum UserFilter {
            EVERYONE, ANONYMOUS, INTEGRATE_USERS
        }
    }

    interface Limit {

        /** How a limit's period is counted; the rules name none yet. */
        /** Whether a limit counts the trailing minute, hour... (ROLLING) or the current one (CALENDAR). */
        enum DateType {
            /**
             * The evaluator treats CALENDAR as its only special case; any other value, including
             * null, counts rolling windows.
             */
            ROLLING, CALENDAR
        }
    }
}
