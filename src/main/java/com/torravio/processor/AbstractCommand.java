package com.torravio.processor;

import com.torravio.dto.management.Detail;

/**
 * Comando especial configurado para una transaccion
 */
public abstract class AbstractCommand {

    /**
     * The returned detail is what the next configured command receives.
     */
    public abstract Detail executeCommand(Detail pDetail) throws Exception;
}
