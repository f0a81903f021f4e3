/*
 * Loads NAME.properties from the root of the classpath into a Commons Configuration. It caches
 * each one by name in a static map, so each file is read once and then shared. An instance wraps
 * one of these shared configurations for key lookups.
 */
package com.torravio.common.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Configuracion leida de NOMBRE.properties en el classpath; cada archivo se lee una vez
 */
public class PropertiesHandler {

    private static final Map<String, Configuration> CONFIGS = new ConcurrentHashMap<String, Configuration>();

    private final Configuration config;

    public PropertiesHandler(String pName) {
        this.config = getConfig(pName);
    }

    public String getValue(String pKey) {
        return this.config.getString(pKey);
    }

    public static Configuration getConfig(String pName) {
        // computeIfAbsent loads each name once, even under concurrent calls. A load that throws
        // leaves no entry, so the next call tries again.
        return CONFIGS.computeIfAbsent(pName, name -> {
            try {
                return new PropertiesConfiguration(PropertiesHandler.class.getResource("/" + name + ".properties"));
            } catch (ConfigurationException e) {
                // The checked exception is wrapped as unchecked so that it can leave the lambda;
                // its message is the file's name.
                throw new IllegalStateException(name + ".properties", e);
            }
        });
    }
}
