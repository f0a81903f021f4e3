/*
 * Hibernate entity for terminals. It holds three printer names, each naming a device or file, the
 * kind of name that Print opens and appends text to. The entity has getters only.
 */
package com.torravio.hb.persistence.gene;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * Terminales y sus impresoras: el dispositivo o archivo de cada una
 */
@Entity
public class Terminal implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private TerminalKey pk;

    private String cimpresora_validacion;

    private String cimpresora_documentos;

    private String cimpresora_reportes;

    public String getCimpresora_validacion() {
        return this.cimpresora_validacion;
    }

    public String getCimpresora_documentos() {
        return this.cimpresora_documentos;
    }

    public String getCimpresora_reportes() {
        return this.cimpresora_reportes;
    }
}
