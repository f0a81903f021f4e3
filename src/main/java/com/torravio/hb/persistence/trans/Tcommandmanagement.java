package com.torravio.hb.persistence.trans;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * Comandos especiales de un subsistema, transaccion y version: la clase de cada uno
 */
@Entity
public class Tcommandmanagement implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private TcommandmanagementKey pk;

    /**
     * Fully qualified name of an AbstractCommand subclass, which ProcessorHelper loads by
     * reflection.
     */
    private String comando;

    public String getComando() {
        return this.comando;
    }
}
