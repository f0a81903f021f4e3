/*
 * Composite key of an output structure: its code plus an end timestamp, so one structure code can
 * have several dated versions. The tests store the current row with a far-future timestamp.
 */
package com.torravio.hb.persistence.rep;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Trepstructure
 */
@Embeddable
public class TrepstructureKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private String cestructura;

    private Timestamp fhasta;

    protected TrepstructureKey() {
    }

    public TrepstructureKey(String pCestructura, Timestamp pFhasta) {
        this.cestructura = pCestructura;
        this.fhasta = pFhasta;
    }

    @Override
    protected Object[] values() {
        return new Object[] { this.cestructura, this.fhasta };
    }
}
