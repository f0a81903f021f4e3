/*
 * Composite key of Tjasperreports: design name, company, language and fhasta.
 */
package com.torravio.hb.persistence.gene.front;

import com.torravio.hb.persistence.AbstractKey;

import java.sql.Timestamp;

import javax.persistence.Embeddable;

/**
 * Clave de Tjasperreports
 */
@Embeddable
public class TjasperreportsKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private String cformatoreporte;

    private Integer cpersona_compania;

    private String cidioma;

    private Timestamp fhasta;

    protected TjasperreportsKey() {
    }

    /**
     * The parameters come in the same order that values() lists them.
     */
    public TjasperreportsKey(String pCformatoreporte, Integer pCpersona_compania, String pCidioma, Timestamp pFhasta) {
        this.cformatoreporte = pCformatoreporte;
        this.cpersona_compania = pCpersona_compania;
        this.cidioma = pCidioma;
        this.fhasta = pFhasta;
    }

    @Override
    protected Object[] values() {
        // Every key field takes part in equality, so a lookup needs all four, including the exact
        // fhasta stored.
        return new Object[] { this.cformatoreporte, this.cpersona_compania, this.cidioma, this.fhasta };
    }
}
