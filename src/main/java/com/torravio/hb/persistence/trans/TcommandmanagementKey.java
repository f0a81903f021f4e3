package com.torravio.hb.persistence.trans;

import com.torravio.hb.persistence.AbstractKey;

import javax.persistence.Embeddable;

/**
 * Clave de Tcommandmanagement
 */
@Embeddable
public class TcommandmanagementKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private String csubsistema;

    private String ctransaccion;

    private String versiontransaccion;

    private Integer orden;

    protected TcommandmanagementKey() {
    }

    public TcommandmanagementKey(String pCsubsistema, String pCtransaccion, String pVersiontransaccion, Integer pOrden) {
        this.csubsistema = pCsubsistema;
        this.ctransaccion = pCtransaccion;
        this.versiontransaccion = pVersiontransaccion;
        this.orden = pOrden;
    }

    @Override
    protected Object[] values() {
        return new Object[] { this.csubsistema, this.ctransaccion, this.versiontransaccion, this.orden };
    }
}
