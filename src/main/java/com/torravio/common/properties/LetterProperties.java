package com.torravio.common.properties;

import org.apache.commons.configuration.Configuration;

/**
 * Configuracion de los valores en letras: letter.properties
 */
public final class LetterProperties {

    private LetterProperties() {
    }

    public static Configuration getConfig() {
        // The file is read once and then cached, so later edits to letter.properties are not
        // picked up.
        return PropertiesHandler.getConfig("letter");
    }
}
