/*
 * Serves a compiled Jasper report over HTTP. service opens a session for the request and loads the
 * file named by the NAME parameter. It hands that stream, the TYPE parameter, the collected report
 * parameters and the response stream to ReportManager, which supplies the content type and
 * evaluates the report. The session, the report stream and the output stream are closed in the
 * finally block.
 */
package com.torravio.reports;

import com.torravio.common.Helper;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.logger.TorravioLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		
		OutputStream out = resp.getOutputStream();
		ReportManager reportManager;
		InputStream report = null;

		try {
			// The session is bound through Helper before the report is evaluated and released in
			// the finally block.
			Helper.setSession(HbSession.getInstance().openSession());
			report = getReportData(req.getParameter("NAME"));
			String type = req.getParameter("TYPE");

			reportManager = new ReportManager(report, out, type, getParameters(req));
			
 			// Set before evalReport runs, because headers can no longer change once the response
 			// output has been committed.
 			resp.setContentType(reportManager.getContentType());
			
 			reportManager.evalReport();
		} catch (Exception e) {
			TorravioLogger.getLogger().error(e);
			// The finally block commits the response, so the error status is set before it.
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new ServletException(e);
		} finally {
			Helper.closeSession();
			try {
				report.close();
			} catch (Exception e1) {
				TorravioLogger.getLogger().error(e1);
			}
			out.close();
		}
	}

	/**
	 * Keeps only parameters whose name starts with 'p' and has '_' at index 2, and drops the
	 * leading 'p'. For example pX_FROM=5 becomes X_FROM with the string value "5". NAME and TYPE
	 * do not match this pattern and are skipped.
	 */
	private Map<String, Object> getParameters(HttpServletRequest req) throws Exception {
		Map<String, Object> parameter = new HashMap<String, Object>();

		@SuppressWarnings("unchecked")
		Enumeration<String> names = req.getParameterNames();

		while (names.hasMoreElements()) {
			String name = names.nextElement();
			if (((name.indexOf('_') == 2) && (name.charAt(0) == 'p'))) {
				String value = req.getParameter(name);
				name = name.substring(1);
				parameter.put(name, value);
			}
		}

		return parameter;

	}

	/**
	 * Rejects any name containing ".." before building the path; a null name yields
	 * "/TorraVio/report/null.jasper".
	 */
	private InputStream getReportData(String pName) throws Exception {
		// El nombre viene de la petición; no se permite salir del directorio de reportes
		if (pName != null && pName.contains("..")) {
			throw new IOException("Nombre de reporte no valido: " + pName);
		}
		return new FileInputStream("/TorraVio/report/" + pName + ".jasper");
	}

}
