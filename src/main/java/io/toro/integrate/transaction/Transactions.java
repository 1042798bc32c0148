package io.toro.integrate.transaction;

import io.toro.integrate.core.exception.ToroRuntimeException;

import java.util.function.Supplier;

import javax.naming.NamingException;

import org.springframework.jndi.JndiTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;

/**
 * Helper class for transaction management using the transaction manager bound in the JNDI context.
 */
@SuppressWarnings({"StringConcatenationMissingWhitespace", "HardcodedFileSeparator"})
public final class Transactions {

    private static final String KEY_TX_MANAGER = "java:comp/TransactionManager";

    // Looks up the transaction manager from JNDI on every call
    private static final Supplier<PlatformTransactionManager> TX_MANAGER;

    static {
        final JndiTemplate jndiTemplate = new JndiTemplate();
        TX_MANAGER = () -> {
            try {
                // The typed lookup throws a NamingException when the bound object is not a
                // PlatformTransactionManager, so that case ends in the same ToroRuntimeException
                // as a missing binding.
                return jndiTemplate.lookup(KEY_TX_MANAGER, PlatformTransactionManager.class);
            } catch (NamingException e) {
                throw new ToroRuntimeException("Unable to retrieve transaction manager '" + KEY_TX_MANAGER + "' from JNDI context");
            }
        };
    }

    private Transactions() {
        // Throws even when reached by reflection, so no instance can exist.
        throw new AssertionError("Intentionally unimplemented");
    }

    /**
     * Creates a {@link TransactionFacade} with the default transaction definition ({@link
     * TransactionDefinition#PROPAGATION_REQUIRED} and {@link TransactionDefinition#TIMEOUT_DEFAULT}).
     *
     * @return the {@link TransactionFacade}.
     */
    public static TransactionFacade create() {
        return new DefaultTransactionFacade(TX_MANAGER.get());

    }

    /**
     * Creates a {@link TransactionFacade} with the default transaction definition ({@link
     * TransactionDefinition#PROPAGATION_REQUIRED} and {@link TransactionDefinition#TIMEOUT_DEFAULT}).
     *
     * @param transactionName the name of the started transaction.
     *
     * @return the {@link TransactionFacade}.
     */
    public static TransactionFacade create(String transactionName) {
        // The definition is built before create(definition) reaches the JNDI lookup, so a bad
        // argument fails without touching JNDI.
        return create(define().name(transactionName).build());
    }

    /**
     * Creates a {@link TransactionFacade} with the {@link TransactionDefinition#PROPAGATION_REQUIRED} transaction
     * propagation behavior.
     *
     * @param timeout the timeout in seconds.
     *
     * @return the {@link TransactionFacade}.
     */
    public static TransactionFacade create(int timeout) {
        // Timeout is in seconds; a value below -1 throws IllegalArgumentException from build().
        return create(define().timeout(timeout).build());
    }


    /**
     * Creates a {@link TransactionFacade} with a timeout of {@link TransactionDefinition#TIMEOUT_DEFAULT}.
     *
     * @param transactionName the name of the started transaction.
     * @param propagation     the transaction propagation behavior name e.g. {@code PROPAGATION_REQUIRED}.
     *
     * @return the {@link TransactionFacade}.
     */
    public static TransactionFacade create(String transactionName, String propagation) {
        // A null propagation name, or one without the PROPAGATION_ prefix, throws
        // IllegalArgumentException.
        return create(define().name(transactionName).propagationBehaviorName(propagation).build());
    }

    /**
     * Creates a {@link TransactionFacade} with the given transaction propagation behavior and isolation level
     * {@link TransactionDefinition#ISOLATION_DEFAULT}.
     *
     * @param transactionName the name of the started transaction.
     * @param propagation     the transaction propagation behavior name e.g. {@code PROPAGATION_REQUIRED}.
     * @param timeout         the timeout in seconds.
     *
     * @return the {@link TransactionFacade}.
     */
    public static TransactionFacade create(String transactionName, String propagation, int timeout) {
        return create(define().name(transactionName).propagationBehaviorName(propagation).timeout(timeout).build());
    }

    /**
     * Creates a {@link TransactionFacade} with the given {@code TransactionDefinition}.
     *
     * @param definition the definition.
     *
     * @return the {@link TransactionFacade}.
     */
    public static TransactionFacade create(TransactionDefinition definition) {
        return new DefaultTransactionFacade(TX_MANAGER.get(), definition);
    }

    /**
     * Creates and starts a {@link TransactionFacade} with the default transaction definition.
     *
     * @return the {@link TransactionFacade}.
     */
    public static TransactionFacade start() {
        // The returned facade is already started; the caller must commit or roll back, and calling
        // start() on it again throws IllegalStateException.
        TransactionFacade facade = create();
        facade.start();
        return facade;
    }

    /**
     * Starts a builder for building a transaction instance.
     *
     * @return the {@link TransactionDefinitionBuilder}.
     */
    public static TransactionDefinitionBuilder define() {
        // Each call returns a new builder, so callers never share builder state.
        return new TransactionDefinitionBuilder();
    }

}
