/*
 * Composite key of a special command: subsystem, transaction, version and orden. orden tells apart
 * several commands of one transaction and sets the order ProcessorHelper runs them in.
 */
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

    @Override
    protected Object[] values() {
        return new Object[] { this.csubsistema, this.ctransaccion, this.versiontransaccion, this.orden };
    }
}
