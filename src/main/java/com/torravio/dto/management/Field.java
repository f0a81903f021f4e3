/*
 * Named value of any type. The name is fixed and the value can be replaced. The typed getters
 * derive their results from the value on each call.
 */
package com.torravio.dto.management;

import com.torravio.common.BeanManager;

import java.io.Serializable;

/**
 * Campo de una peticion o de un registro: nombre y valor
 */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private Object value;

    public Field(String pName) {
        this(pName, null);
    }

    public Field(String pName, Object pValue) {
        this.name = pName;
        this.value = pValue;
    }

    public String getName() {
        return this.name;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object pValue) {
        this.value = pValue;
    }

    public String getStringValue() {
        return this.value == null ? null : this.value.toString();
    }

    /**
     * Only "1" is true; no value is false.
     */
    public boolean getBooleanValue() {
        // A String "1" and an Integer 1 both print as "1" and give true; "true" gives false.
        return "1".equals(this.getStringValue());
    }

    public Integer getIntegerValue() throws Exception {
        // BeanManager returns null for null and returns an Integer as it is; other values are
        // converted from their trimmed text, so " 42 " gives 42.
        return (Integer) BeanManager.convertObject(this.value, Integer.class);
    }
}
