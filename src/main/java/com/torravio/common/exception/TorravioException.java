/*
 * Unchecked application error that carries a code next to its message. Every constructor funnels
 * into the four-argument one, which fills the message's placeholders through MessageFormat only
 * when parameters are given.
 */
package com.torravio.common.exception;

import java.text.MessageFormat;

/**
 * Error de la aplicacion: un codigo y un mensaje cuyos {0}, {1} se llenan con los parametros
 */
public class TorravioException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public TorravioException(String pCode, String pMessage) {
        this(pCode, pMessage, null, null);
    }

    public TorravioException(String pCode, String pMessage, Object[] pParameters) {
        this(pCode, pMessage, null, pParameters);
    }

    public TorravioException(String pCode, String pMessage, Throwable pCause) {
        this(pCode, pMessage, pCause, null);
    }

    public TorravioException(String pCode, String pMessage, Throwable pCause, Object[] pParameters) {
        // With no parameters the text stays as it is. With parameters, "Cuenta {0}" and {"A1"}
        // give "Cuenta A1", and single quotes act as MessageFormat escapes.
        super(pParameters == null ? pMessage : MessageFormat.format(pMessage, pParameters), pCause);
        this.code = pCode;
    }

    public String getCode() {
        return this.code;
    }
}
