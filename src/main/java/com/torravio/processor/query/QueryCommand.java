/*
 * Base of serializable query commands: a subclass takes a request Detail and returns the Detail
 * carrying its result.
 */
package com.torravio.processor.query;

import com.torravio.dto.management.Detail;

import java.io.Serializable;

/**
 * Comando de consulta
 */
public abstract class QueryCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Detail execute(Detail pDetail) throws Exception;
}
