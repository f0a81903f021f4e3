/*
 * Composite key of Terminal made of the terminal code and fhasta, compared in that order through
 * AbstractKey.
 */
package com.torravio.hb.persistence.gene;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Terminal
 */
@Embeddable
public class TerminalKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private String cterminal;

    private Timestamp fhasta;

    /**
     * No-argument constructor that Hibernate uses when it reads a row.
     */
    protected TerminalKey() {
    }

    public TerminalKey(String pCterminal, Timestamp pFhasta) {
        this.cterminal = pCterminal;
        this.fhasta = pFhasta;
    }

    @Override
    protected Object[] values() {
        return new Object[] { this.cterminal, this.fhasta };
    }
}
