/*
 * Keeps one Hibernate Session per thread. The host calls setSession before the work starts and
 * calls closeSession in a finally block. Every other method acts on the session of the current
 * thread. getSession returns null until setSession has run, so the methods that call straight
 * through it then throw NullPointerException; only rollbackTransaction and closeSession check for
 * null.
 */
package com.torravio.common;

import java.io.Serializable;
import java.sql.Connection;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.engine.spi.SessionImplementor;

/**
 * La sesion de Hibernate del hilo actual
 */
public final class Helper {

    /**
     * Each thread sees only its own session; a pooled thread keeps it until closeSession removes
     * it.
     */
    private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

    private Helper() {
    }

    public static void setSession(Session pSession) {
        SESSION.set(pSession);
    }

    public static Session getSession() {
        return SESSION.get();
    }

    /**
     * Rolls back what was not committed, closes the session and forgets it.
     */
    public static void closeSession() {
        Session session = SESSION.get();
        // The session is removed before the rollback and close, so the thread does not keep it
        // even if either of them throws.
        SESSION.remove();
        if (session != null && session.isOpen()) {
            rollback(session);
            session.close();
        }
    }

    public static void beginTransaction() {
        getSession().beginTransaction();
    }

    public static void commitTransaction() {
        Transaction transaction = getSession().getTransaction();
        // A commit with no active transaction does nothing, so calling it twice is harmless.
        if (transaction.isActive()) {
            transaction.commit();
        }
    }

    public static void rollbackTransaction() {
        Session session = getSession();
        if (session != null) {
            rollback(session);
        }
    }

    private static void rollback(Session pSession) {
        Transaction transaction = pSession.getTransaction();
        if (transaction.isActive()) {
            transaction.rollback();
        }
    }

    public static Object getBean(Class<?> pClass, Serializable pKey) {
        return getSession().get(pClass, pKey);
    }

    public static void save(Object pBean) {
        getSession().save(pBean);
    }

    @SuppressWarnings("deprecation")
    public static SQLQuery createSQLQuery(String pSql) {
        return getSession().createSQLQuery(pSql);
    }

    /**
     * The JDBC connection of the session, which stays the session's: the caller does not close it.
     */
    public static Connection getConnection() {
        // The cast is needed because the connection is reached through SessionImplementor, not
        // through Session.
        return ((SessionImplementor) getSession()).connection();
    }
}
