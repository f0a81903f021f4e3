package com.torravio.common;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Fechas de la aplicacion
 */
public final class ApplicationDates {

    /**
     * The fhasta of the current row of every versioned table.
     */
    public static final Timestamp DEFAULT_EXPIRY_TIMESTAMP = Timestamp.valueOf("2999-12-31 00:00:00");

    private ApplicationDates() {
    }

    /**
     * The database's clock, read through the session of this thread.
     */
    @SuppressWarnings("unchecked")
    public static Timestamp getDBTimestamp() {
        // Needs a session set on this thread by Helper.setSession; without one getSession returns
        // null and this call throws. LOCALTIMESTAMP is the database's wall clock, not this JVM's.
        return ((org.hibernate.query.NativeQuery<Timestamp>) Helper.getSession()
                .createNativeQuery("SELECT LOCALTIMESTAMP")).uniqueResult();
    }

    public static Date getDBDate() {
        // The millis carry the time of day as well; only the date part shows in toString.
        return new Date(getDBTimestamp().getTime());
    }
}
