/*
 * Composite key of a report parameter: report code, structure code, the structure's end timestamp
 * and field code, handed to the base key class in that order.
 */
package com.torravio.hb.persistence.rep;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Trepparameters
 */
@Embeddable
public class TrepparametersKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private String creporte;

    private String cestructura;

    private Timestamp fhasta;

    private String ccampo;

    public String getCcampo() {
        return this.ccampo;
    }

    @Override
    protected Object[] values() {
        return new Object[] { this.creporte, this.cestructura, this.fhasta, this.ccampo };
    }
}
