package com.torravio.hb.persistence.trans;

import com.torravio.hb.persistence.AbstractKey;

import javax.persistence.Embeddable;

/**
 * Clave de Timpressionstransaction
 */
@Embeddable
public class TimpressionstransactionKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private String csubsistema;

    private String ctransaccion;

    private String versiontransaccion;

    private Integer cpersona_compania;

    private Integer stransaccionimpresion;

    protected TimpressionstransactionKey() {
    }

    public TimpressionstransactionKey(String pCsubsistema, String pCtransaccion, String pVersiontransaccion, Integer pCpersona_compania, Integer pStransaccionimpresion) {
        this.csubsistema = pCsubsistema;
        this.ctransaccion = pCtransaccion;
        this.versiontransaccion = pVersiontransaccion;
        this.cpersona_compania = pCpersona_compania;
        this.stransaccionimpresion = pStransaccionimpresion;
    }

    @Override
    protected Object[] values() {
        return new Object[] { this.csubsistema, this.ctransaccion, this.versiontransaccion, this.cpersona_compania, this.stransaccionimpresion };
    }
}
