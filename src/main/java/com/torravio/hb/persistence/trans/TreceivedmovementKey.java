/*
 * Composite key of a printed receipt: message number and a sequence within that message, so one
 * message can hold several receipts.
 */
package com.torravio.hb.persistence.trans;

import com.torravio.hb.persistence.AbstractKey;

import javax.persistence.Embeddable;

/**
 * Clave de Treceivedmovement
 */
@Embeddable
public class TreceivedmovementKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private String numeromensaje;

    private Integer srecibomovimiento;

    /**
     * No-argument constructor for the persistence provider.
     */
    protected TreceivedmovementKey() {
    }

    public TreceivedmovementKey(String pNumeromensaje, Integer pSrecibomovimiento) {
        this.numeromensaje = pNumeromensaje;
        this.srecibomovimiento = pSrecibomovimiento;
    }

    @Override
    protected Object[] values() {
        return new Object[] { this.numeromensaje, this.srecibomovimiento };
    }
}
