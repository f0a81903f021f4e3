/*
 * Financial part of a request. Detail.toFinancialRequest hands over its own item list, so items
 * added to the Detail later also show here.
 */
package com.torravio.dto.financial;

import java.io.Serializable;
import java.util.List;

/**
 * Parte financiera de una peticion: sus items
 */
public class FinancialRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ItemRequest> items;

    public FinancialRequest(List<ItemRequest> pItems) {
        this.items = pItems;
    }

    public List<ItemRequest> getItems() {
        return this.items;
    }
}
