/*
 * A single shared instance writes to the java.util.logging logger com.torravio, mapping error to
 * SEVERE, warn to WARNING and debug to FINE.
 */
package com.torravio.common.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bitacora de la aplicacion, sobre java.util.logging (logger "com.torravio")
 */
public final class TorravioLogger {

    private static final TorravioLogger INSTANCE = new TorravioLogger();

    private final Logger logger = Logger.getLogger("com.torravio");

    private TorravioLogger() {
    }

    public static TorravioLogger getLogger() {
        return INSTANCE;
    }

    public void error(Object pMessage) {
        this.error(pMessage, null);
    }

    public void error(Object pMessage, Throwable pError) {
        // String.valueOf turns a null message into "null" instead of throwing; a null Throwable
        // logs the message alone.
        this.logger.log(Level.SEVERE, String.valueOf(pMessage), pError);
    }

    public void warn(Object pMessage, Throwable pError) {
        this.logger.log(Level.WARNING, String.valueOf(pMessage), pError);
    }

    public void debug(Object pMessage, Throwable pError) {
        this.logger.log(Level.FINE, String.valueOf(pMessage), pError);
    }
}
