package io.toro.integrate.transaction;

import org.springframework.core.Constants;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Builder for {@link TransactionDefinition}.
 */
@SuppressWarnings("SameParameterValue")
public final class TransactionDefinitionBuilder {

    static final String PREFIX_ISOLATION   = "ISOLATION_";
    static final String PREFIX_PROPAGATION = "PROPAGATION_";
    /**
     * Reads the public constants of TransactionDefinition, so "PROPAGATION_REQUIRES_NEW" resolves
     * to 3 and "ISOLATION_READ_COMMITTED" to 2.
     */
    static final Constants constants = new Constants(TransactionDefinition.class);

    /**
     * These defaults match DefaultTransactionDefinition, so build() with nothing set differs from
     * it only by having a null name.
     */
    private int     propagationBehavior = TransactionDefinition.PROPAGATION_REQUIRED;
    private int     isolationLevel      = TransactionDefinition.ISOLATION_DEFAULT;
    private int     timeout             = TransactionDefinition.TIMEOUT_DEFAULT;
    private boolean readOnly            = false;
    private String name;

    /** Package-level constructor. */
    TransactionDefinitionBuilder() {}

    /**
     * Allows to specify a propagation behavior using the constants of {@link TransactionDefinition}.
     *
     * @param constantName the constant name; e.g. {@code PROPAGATION_REQUIRED}.
     *
     * @return the {@code TransactionDefinitionBuilder}.
     *
     * @throws IllegalArgumentException if an invalid propagation constant is used.
     */
    public TransactionDefinitionBuilder propagationBehaviorName(String constantName) throws IllegalArgumentException {

        // Both prefixes share one Constants table, so this check stops an isolation name being
        // taken as a propagation. The test is case-sensitive, so lower-case names are rejected. An
        // unknown name with the right prefix makes asNumber throw Constants.ConstantException, an
        // IllegalArgumentException.
        if ((constantName == null) || (!constantName.startsWith(PREFIX_PROPAGATION))) {
            throw new IllegalArgumentException("Only propagation constants allowed");
        }

        propagationBehavior(constants.asNumber(constantName).intValue());
        return this;
    }

    /**
     * Allows to specify a propagation behavior using an integer constant; see {@link
     * TransactionDefinition#getPropagationBehavior()} for the possible values.
     *
     * @param propagationBehavior the propagation behavior constant; e.g.
     *                            {@code TransactionDefinition.PROPAGATION_REQUIRED}.
     *
     * @return the {@code TransactionDefinitionBuilder}.
     *
     * @see TransactionDefinition#getPropagationBehavior()
     */
    public TransactionDefinitionBuilder propagationBehavior(int propagationBehavior) {
        // The value is not checked here; an unknown value fails only in build(), where
        // DefaultTransactionDefinition.setPropagationBehavior throws IllegalArgumentException.
        this.propagationBehavior = propagationBehavior;
        return this;
    }

    /**
     * Allows to specify the wanted isolation level; see {@link TransactionDefinition#getIsolationLevel()}  for the
     * possible values.
     *
     * @param isolationLevel the isolation level; e.g. {@code TransactionDefinition.ISOLATION_READ_COMMITTED}.
     *
     * @return the {@code TransactionDefinitionBuilder}.
     *
     * @see TransactionDefinition#getIsolationLevel()
     */
    public TransactionDefinitionBuilder isolationLevel(int isolationLevel) {
        // The value is not checked here either; an unknown value fails in build() through
        // setIsolationLevel.
        this.isolationLevel = isolationLevel;
        return this;
    }

    /**
     * Allows to specify the isolation level by using the constants of {@link TransactionDefinition}.
     *
     * @param constantName the constant name; e.g. {@code ISOLATION_READ_COMMITTED}.
     *
     * @return the {@code TransactionDefinitionBuilder}.
     *
     * @throws IllegalArgumentException if an invalid isolation level is used.
     */
    public TransactionDefinitionBuilder isolationLevelName(String constantName) throws IllegalArgumentException {

        // Same prefix rule as propagationBehaviorName, with the ISOLATION_ prefix.
        if ((constantName == null) || (!constantName.startsWith(PREFIX_ISOLATION))) {
            throw new IllegalArgumentException("Only isolation constants allowed");
        }

        isolationLevel(constants.asNumber(constantName).intValue());
        return this;
    }

    /**
     * Allows to specify a name for the transaction that then shown when looking at the transaction definition; see
     * {@link TransactionDefinition#getName()}.
     *
     * @param name the transaction definition's name.
     *
     * @return the {@code TransactionDefinitionBuilder}.
     *
     * @see TransactionDefinition#getName()
     */
    public TransactionDefinitionBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Allows to specify if the transaction is read only.
     *
     * @return the {@code TransactionDefinitionBuilder}.
     *
     * @see org.springframework.transaction.support.TransactionSynchronizationManager#isCurrentTransactionReadOnly()
     */
    public TransactionDefinitionBuilder readOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    /**
     * Allows to specify a timeout in seconds for the transaction.
     *
     * @param timeout the timout in seconds.
     *
     * @return the {@code TransactionDefinitionBuilder}.
     */
    public TransactionDefinitionBuilder timeout(int timeout) {
        // TIMEOUT_DEFAULT (-1) means no timeout of its own; anything below -1 makes build() throw
        // IllegalArgumentException through setTimeout.
        this.timeout = timeout;
        return this;
    }

    /**
     * Builds a {@code TransactionDefinition} with the configured values.
     *
     * @return the {@code TransactionDefinition}.
     */
    public TransactionDefinition build() {
        // A new definition on every call, so the builder can be reused and later changes do not
        // alter definitions already built.
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setIsolationLevel(this.isolationLevel);
        def.setName(this.name);
        def.setPropagationBehavior(this.propagationBehavior);
        def.setReadOnly(this.readOnly);
        def.setTimeout(this.timeout);
        return def;
    }
}
