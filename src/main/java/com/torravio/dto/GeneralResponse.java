/*
 * Immutable code and message that answer a request. Detail holds one through setResponse, and
 * ReportExample prints both values.
 */
package com.torravio.dto;

import java.io.Serializable;

/**
 * Respuesta general de una peticion: codigo y mensaje
 */
public class GeneralResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;

    private final String message;

    public GeneralResponse(String pCode, String pMessage) {
        this.code = pCode;
        this.message = pMessage;
    }

    public String getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }
}
