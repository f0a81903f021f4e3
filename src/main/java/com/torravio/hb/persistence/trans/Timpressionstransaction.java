/*
 * Read-only entity giving a receipt that a transaction prints, the printer type and the number of
 * copies. It is keyed by subsystem, transaction, version, company and a print sequence.
 */
package com.torravio.hb.persistence.trans;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * Recibos que imprime una transaccion, con su impresora y copias
 */
@Entity
public class Timpressionstransaction implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private TimpressionstransactionKey pk;

    private String activo;

    private String recibo;

    private String tipoimpresora;

    private Integer copias;

    public String getRecibo() {
        return this.recibo;
    }

    public String getTipoimpresora() {
        return this.tipoimpresora;
    }

    public Integer getCopias() {
        return this.copias;
    }
}
