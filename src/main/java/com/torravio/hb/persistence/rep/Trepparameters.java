/*
 * Entity naming a field of a structure that a report takes as a parameter, together with the
 * field's type code; it is read only through its getters.
 */
package com.torravio.hb.persistence.rep;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * Parametros de un reporte sobre una estructura
 */
@Entity
public class Trepparameters implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private TrepparametersKey pk;

    private String tipocampo;

    public TrepparametersKey getPk() {
        return this.pk;
    }

    public String getTipocampo() {
        return this.tipocampo;
    }
}
