/*
 * Wraps a Spring PlatformTransactionManager and one TransactionDefinition into a single start,
 * commit or rollback handle. start atomically claims the active flag, then asks the manager for a
 * TransactionStatus and keeps it; commit and rollback check the flag and hand that stored status
 * back to the manager. The flag is never cleared after commit or rollback, so each facade runs at
 * most one transaction.
 */
package io.toro.integrate.transaction;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * The default {@link TransactionFacade} implementation.
 *
 */
final class DefaultTransactionFacade implements TransactionFacade {
    private final PlatformTransactionManager transactionManager;
    private final TransactionDefinition      transactionDefinition;
    private final AtomicReference<TransactionStatus>       transactionStatus;
    /**
     * Claimed with getAndSet before the manager is called, so two concurrent start calls cannot
     * both pass.
     */
    private final AtomicBoolean              transactionActive;

    DefaultTransactionFacade(PlatformTransactionManager transactionManager) {
        // DefaultTransactionDefinition gives PROPAGATION_REQUIRED, ISOLATION_DEFAULT,
        // TIMEOUT_DEFAULT and not read-only.
        this(transactionManager, new DefaultTransactionDefinition());
    }

    /**
     * Constructor that allows to specify the handled transaction manager {@link PlatformTransactionManager} and
     * the {@link TransactionDefinition}.
     *
     * @param transactionManager the {@link PlatformTransactionManager}; cannot be {@code null}.
     * @param definition         the transaction definition; cannot be {@code null}.
     */
    DefaultTransactionFacade(PlatformTransactionManager transactionManager,
                             TransactionDefinition definition) {

        // Null arguments fail here with NullPointerException carrying these messages.
        this.transactionManager = checkNotNull(transactionManager, "platformTransactionManager must be set");
        this.transactionDefinition = checkNotNull(definition, "transactionDefinition must be set");

        this.transactionStatus = new AtomicReference<>();
        this.transactionActive = new AtomicBoolean(false);
    }

    @Override public void start() {
        // Make sure that no nested transactions are started
        checkState(!this.transactionActive.getAndSet(true), "Transaction is already started");
        try {
            this.transactionStatus.set(this.transactionManager.getTransaction(this.transactionDefinition));
        } catch (RuntimeException e) {
            // Releases the flag when the manager fails to begin, so start can be tried again.
            this.transactionActive.set(false);
            throw e;
        }
    }

    /**
     * Remains true after commit or rollback.
     */
    @Override public boolean isStarted() {
        return this.transactionActive.get();
    }

    @Override public void commit() {
        checkState(isStarted(), "Transaction is not started");
        this.transactionManager.commit(this.transactionStatus.get());
    }

    @Override public void rollback() {
        checkState(isStarted(), "Transaction is not started");
        this.transactionManager.rollback(this.transactionStatus.get());
    }
}
