package com.torravio.query;

import com.torravio.common.properties.PropertiesHandler;

import org.apache.commons.configuration.Configuration;

/**
 * Parametros de los recibos y de la exportacion a texto, en fitreports.properties
 */
public final class ReportsParam {

    private ReportsParam() {
    }

    /**
     * Looks the settings up by name on each call; this class caches nothing.
     */
    public static Configuration getConfig() {
        return PropertiesHandler.getConfig("fitreports");
    }
}
