/*
 * Hibernate entity that stores a compiled report design as a Blob. It is identified by name,
 * company, language and fhasta through TjasperreportsKey.
 */
package com.torravio.hb.persistence.gene.front;

import java.io.Serializable;
import java.sql.Blob;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;

/**
 * Disenos de reporte compilados, por nombre, compania e idioma
 */
@Entity
public class Tjasperreports implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private TjasperreportsKey pk;

    /**
     * Mapped as a large object; BeanManager.convertObject can turn a byte array into the
     * SerialBlob that the public constructor takes.
     */
    @Lob
    private Blob formatoreporte;

    protected Tjasperreports() {
    }

    public Tjasperreports(TjasperreportsKey pPk, Blob pFormatoreporte) {
        this.pk = pPk;
        this.formatoreporte = pFormatoreporte;
    }

    public Blob getFormatoreporte() {
        return this.formatoreporte;
    }
}
