/*
 * Composite key linking a report to one dated structure version: report code, structure code and
 * the structure's end timestamp, in that order.
 */
package com.torravio.hb.persistence.rep;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Trepstructurereport
 */
@Embeddable
public class TrepstructurereportKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private String creporte;

    private String cestructura;

    private Timestamp fhasta;

    @Override
    protected Object[] values() {
        return new Object[] { this.creporte, this.cestructura, this.fhasta };
    }
}
