/*
 * Immutable financial item that holds only an account; Detail collects these through addItem.
 */
package com.torravio.dto.financial;

import java.io.Serializable;

/**
 * Item financiero de una peticion
 */
public class ItemRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String account;

    public ItemRequest(String pAccount) {
        this.account = pAccount;
    }

    public String getAccount() {
        return this.account;
    }
}
