package com.torravio.reports;

import com.torravio.dto.management.Detail;

/**
 * Deprecated contract: both hooks receive the request detail and return the detail to continue
 * with.
 */
@Deprecated
public interface ReportCommand {

	/**
	 * @throws Exception
	 *             Si la operación fallo por algún motivo
	 */
	public Detail preReport(Detail pDetail) throws Exception;

	/**
	 * @throws Exception
	 *             Si la operación fallo por algún motivo
	 */
	public Detail postReport(Detail pDetail) throws Exception;
}
