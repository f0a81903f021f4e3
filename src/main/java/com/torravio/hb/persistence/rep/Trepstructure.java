/*
 * Entity describing one output structure of a report: the business view it reads from
 * (cvistanegocio) and how its values are laid out. The layout covers fixed length, length,
 * separator, date, time and number formats, capital letters and titles. It is read only through
 * getters and keyed by structure code plus end timestamp.
 */
package com.torravio.hb.persistence.rep;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * Estructuras de salida de reportes: la vista de negocio y sus formatos
 */
@Entity
public class Trepstructure implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private TrepstructureKey pk;

    private String cvistanegocio;

    private String logintudfija;

    private Long longitud;

    private Long caracterseparador;

    private String formatofecha;

    private String formatohora;

    /**
     * Number format code; in the tests ',.2' gives grouping ',', decimal point '.' and two
     * decimals, so 150.5 prints as 150.50.
     */
    private String formatonumero;

    private String letracapital;

    private String titulos;

    public String getCvistanegocio() {
        return this.cvistanegocio;
    }

    public String getLogintudfija() {
        return this.logintudfija;
    }

    public Long getLongitud() {
        return this.longitud;
    }

    public Long getCaracterseparador() {
        return this.caracterseparador;
    }

    public String getFormatofecha() {
        return this.formatofecha;
    }

    public String getFormatohora() {
        return this.formatohora;
    }

    public String getFormatonumero() {
        return this.formatonumero;
    }

    public String getLetracapital() {
        return this.letracapital;
    }

    public String getTitulos() {
        return this.titulos;
    }
}
