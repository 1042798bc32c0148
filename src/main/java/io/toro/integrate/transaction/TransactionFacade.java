package io.toro.integrate.transaction;

/**
 * Facade to begin a transaction that is handled internally.
 *
 */
public interface TransactionFacade {

    /**
     * Start the transaction.
     *
     * @throws IllegalStateException if the transaction is already started.
     */
    void start();

    /**
     * @return {@code true} if the transaction is started, {@code false} otherwise.
     */
    boolean isStarted();

    /**
     * Commits the transaction.
     *
     * @throws IllegalStateException if the transaction is not started.
     */
    void commit();

    /**
     * Rollbacks the started transaction.
     *
     * @throws IllegalStateException if the transaction is not started.
     */
    void rollback();
}
