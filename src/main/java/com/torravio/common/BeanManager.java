package com.torravio.common;

import java.sql.Blob;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Conversion de valores entre tipos
 */
public final class BeanManager {

    private BeanManager() {
    }

    /**
     * Dates become the date class asked for at the same instant, bytes a Blob, and anything else
     * goes through its text: to String as it is, to other classes by commons-beanutils.
     */
    public static Object convertObject(Object pValue, Class<?> pClass) throws Exception {
        if (pValue == null || pClass.isInstance(pValue)) {
            return pValue;
        }
        // The target class must have a public constructor taking long millis, as java.sql.Date and
        // Timestamp do; a Timestamp made here keeps only millisecond precision.
        if (pValue instanceof java.util.Date && java.util.Date.class.isAssignableFrom(pClass)) {
            return pClass.getConstructor(long.class).newInstance(((java.util.Date) pValue).getTime());
        }
        if (pValue instanceof byte[] && pClass == Blob.class) {
            return new SerialBlob((byte[]) pValue);
        }
        if (pClass == String.class) {
            return pValue.toString();
        }
        // Trimmed first, so padded text such as " 42 " still converts to 42.
        return ConvertUtils.convert(pValue.toString().trim(), pClass);
    }
}
