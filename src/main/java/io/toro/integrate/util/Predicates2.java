/*
 * Holds predicate helpers, currently one that keeps re-testing a predicate until it passes or a
 * time limit runs out. The private constructor throws, so the class is only used through its
 * static method.
 */
package io.toro.integrate.util;

import java.util.function.Predicate;

public final class Predicates2 {

    private static final long RETRY_INTERVAL_MILLIS = 500L;

    private Predicates2() {
        throw new AssertionError("Intentionally unimplemented");
    }

    /**
     * @return a predicate that tests again, every half second, until the given predicate is true
     *     or the time is up, and answers its last result.
     */
    public static <T> Predicate<T> retry(Predicate<T> predicate, long millis) {
        return input -> {
            // The deadline is set on each test call, not when retry is called, so every input gets
            // the full time. The first test runs even when millis is zero or negative.
            long deadline = System.currentTimeMillis() + millis;
            boolean result = predicate.test(input);
            while (!result && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(RETRY_INTERVAL_MILLIS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before returning, so the caller can still see
                    // that the thread was interrupted. An interrupted wait answers false even if a
                    // later test might have passed.
                    Thread.currentThread().interrupt();
                    return false;
                }
                result = predicate.test(input);
            }
            return result;
        };
    }
}
