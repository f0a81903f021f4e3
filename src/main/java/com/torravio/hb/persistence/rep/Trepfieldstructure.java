/*
 * Hibernate entity describing one field of an output structure. Beside its key it holds order,
 * default value, length, filter, field type, operator and label. Hibernate fills it from a row,
 * and the class offers no setters, so callers only read it.
 */
package com.torravio.hb.persistence.rep;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * Campos de una estructura de salida
 */
@Entity
public class Trepfieldstructure implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private TrepfieldstructureKey pk;

    private Integer orden;

    private String valordefault;

    private Integer longitud;

    private String filtro;

    private String tipocampo;

    private String operador;

    private String etiqueta;

    public TrepfieldstructureKey getPk() {
        return this.pk;
    }

    public String getValordefault() {
        return this.valordefault;
    }

    public Integer getLongitud() {
        return this.longitud;
    }

    public String getFiltro() {
        return this.filtro;
    }

    public String getTipocampo() {
        return this.tipocampo;
    }

    public String getOperador() {
        return this.operador;
    }

    public String getEtiqueta() {
        return this.etiqueta;
    }
}
