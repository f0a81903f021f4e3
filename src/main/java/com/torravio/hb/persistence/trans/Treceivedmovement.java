/*
 * Entity storing a printed receipt for a message, keyed by message number and receipt sequence. It
 * is created with the receipt text and then given the printer type and copies through setters. The
 * receipt is mapped as a large object, so its length is not bound by an ordinary string column.
 */
package com.torravio.hb.persistence.trans;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;

/**
 * Recibos impresos por mensaje y secuencia
 */
@Entity
public class Treceivedmovement implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private TreceivedmovementKey pk;

    @Lob
    private String recibo;

    private String tipoimpresora;

    private Integer copias;

    /**
     * No-argument constructor for the persistence provider.
     */
    protected Treceivedmovement() {
    }

    public Treceivedmovement(TreceivedmovementKey pPk, String pRecibo) {
        this.pk = pPk;
        this.recibo = pRecibo;
    }

    public String getRecibo() {
        return this.recibo;
    }

    public String getTipoimpresora() {
        return this.tipoimpresora;
    }

    public Integer getCopias() {
        return this.copias;
    }

    public void setTipoimpresora(String pTipoimpresora) {
        this.tipoimpresora = pTipoimpresora;
    }

    public void setCopias(Integer pCopias) {
        this.copias = pCopias;
    }
}
