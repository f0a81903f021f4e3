/*
 * Base of request processors: a subclass takes a Detail and returns the resulting one, using a
 * shared ProcessorHelper singleton and logger.
 */
package com.torravio.processor;

import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.processor.helper.ProcessorHelper;

/**
 * Procesador de una peticion
 */
public abstract class AbstractProcessor {

    protected static final ProcessorHelper PROCESSOR_HELPER = ProcessorHelper.getInstance();

    protected static final TorravioLogger LOGGER = TorravioLogger.getLogger();

    public abstract Detail process(Detail pDetail) throws Exception;
}
