/*
 * Hibernate entity for accounts, identified by TaccountKey, that exposes only csubsistema.
 */
package com.torravio.hb.persistence.acco;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * Cuentas
 */
@Entity
public class Taccount implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private TaccountKey pk;

    private String csubsistema;

    public String getCsubsistema() {
        return this.csubsistema;
    }
}
