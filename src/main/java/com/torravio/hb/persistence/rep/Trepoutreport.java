/*
 * Entity for one stored output line of a report for one user, mapped to table treprepsalida. A
 * caller builds it from a TrepoutreportKey and then sets the structure code and the line's text.
 */
package com.torravio.hb.persistence.rep;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Lineas de salida de un reporte por usuario
 */
@Entity
@Table(name = "treprepsalida")
public class Trepoutreport implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private TrepoutreportKey pk;

    private String cestructura;

    private String texto;

    /**
     * No-argument constructor for the persistence provider; code builds rows through the key
     * constructor.
     */
    protected Trepoutreport() {
    }

    public Trepoutreport(TrepoutreportKey pPk) {
        this.pk = pPk;
    }

    public void setCestructura(String pCestructura) {
        this.cestructura = pCestructura;
    }

    public void setTexto(String pTexto) {
        this.texto = pTexto;
    }
}
