package io.toro.integrate.common.orm;

import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * Runs work on the program's own database in a transaction of its own.
 */
public final class EntityTransactions {

    private EntityTransactions() {
    }

    /** Commits what the work did, or rolls it back when it throws. */
    public static <T> T inTransaction(EntityManagerFactory entityManagerFactory, Function<EntityManager, T> work) {
        EntityManager manager = entityManagerFactory.createEntityManager();
        try {
            manager.getTransaction().begin();
            T result = work.apply(manager);
            manager.getTransaction().commit();
            return result;
        } finally {
            if (manager.getTransaction().isActive()) {
                manager.getTransaction().rollback();
            }
            manager.close();
        }
    }
}
