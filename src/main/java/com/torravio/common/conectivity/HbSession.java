package com.torravio.common.conectivity;

import java.sql.Connection;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Fabrica de sesiones de Hibernate, configurada con hibernate.cfg.xml y hibernate.properties
 */
public final class HbSession {

    /**
     * Built lazily by the first getInstance; synchronized, so two threads cannot build two
     * factories.
     */
    private static HbSession instance;

    private final SessionFactory sessionFactory;

    private HbSession() {
        // Reads hibernate.cfg.xml from the classpath. If the build fails, instance stays null and
        // the next getInstance tries again.
        this.sessionFactory = new Configuration().configure().buildSessionFactory();
    }

    public static synchronized HbSession getInstance() {
        if (instance == null) {
            instance = new HbSession();
        }
        return instance;
    }

    public Session openSession() {
        return this.sessionFactory.openSession();
    }

    /**
     * A session on a connection that the caller already has; closing the session leaves it open.
     */
    public Session openSession(Connection pConnection) {
        return this.sessionFactory.withOptions().connection(pConnection).openSession();
    }
}
