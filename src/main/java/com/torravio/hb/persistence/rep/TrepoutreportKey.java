/*
 * Composite key of a report output line: report code, user code and line number, so each user
 * keeps a separately numbered set of lines for each report.
 */
package com.torravio.hb.persistence.rep;

import com.torravio.hb.persistence.AbstractKey;

import javax.persistence.Embeddable;

/**
 * Clave de Trepoutreport
 */
@Embeddable
public class TrepoutreportKey extends AbstractKey {

    private static final long serialVersionUID = 1L;

    private String creporte;

    private String cusuario;

    private Long linea;

    protected TrepoutreportKey() {
    }

    /**
     * The line number orders the output; the tests read the lines back sorted by it.
     */
    public TrepoutreportKey(String pCreporte, String pCusuario, Long pLinea) {
        this.creporte = pCreporte;
        this.cusuario = pCusuario;
        this.linea = pLinea;
    }

    @Override
    protected Object[] values() {
        return new Object[] { this.creporte, this.cusuario, this.linea };
    }
}
