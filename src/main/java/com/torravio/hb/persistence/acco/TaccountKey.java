/*
 * Composite key of Taccount made of the account code, fhasta and the company; AbstractKey compares
 * these three in that order.
 */
package com.torravio.hb.persistence.acco;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Taccount
 */
@Embeddable
public class TaccountKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private String ccuenta;

    /**
     * Part of the identity: keys that differ only in this timestamp name different rows, so a
     * lookup must pass the exact value stored.
     */
    private Timestamp fhasta;

    private Integer cpersona_compania;

    /**
     * Hibernate needs a no-argument constructor to build the key from a row.
     */
    protected TaccountKey() {
    }

    public TaccountKey(String pCcuenta, Timestamp pFhasta, Integer pCpersona_compania) {
        this.ccuenta = pCcuenta;
        this.fhasta = pFhasta;
        this.cpersona_compania = pCpersona_compania;
    }

    @Override
    protected Object[] values() {
        return new Object[] { this.ccuenta, this.fhasta, this.cpersona_compania };
    }
}
