/*
 * Base class for composite keys. Each subclass lists its fields in values(), and equals and
 * hashCode are built from that array in order.
 */
package com.torravio.hb.persistence;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Clave compuesta: iguales cuando sus valores lo son, en orden
 */
public abstract class AbstractKey implements Serializable {

    private static final long serialVersionUID = 1L;

    protected abstract Object[] values();

    @Override
    public boolean equals(Object pOther) {
        // Classes must match exactly, and Arrays.equals compares null elements as equal.
        return pOther != null && pOther.getClass() == this.getClass()
                && Arrays.equals(this.values(), ((AbstractKey) pOther).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.values());
    }
}
