/*
 * Finds a compiled Jasper subreport by name and returns it as a stream. The readDataBase flag of
 * the reports configuration chooses the source: either the database or a directory set in the
 * fitreports configuration. The database lookup opens a session on the caller's connection. It
 * tries the upper-cased name first and then the name as given, filtering by company and language
 * when they are known.
 */
package com.torravio.reports;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.gene.front.Tjasperreports;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;

import org.apache.commons.configuration.Configuration;

public final class SubReportCall {

	private SubReportCall() {

	}

	private static final String HQL_REPORTE_POR_NOMBRE = "from Tjasperreports rp where rp.pk.cformatoreporte=:nombre "
			+ "and rp.pk.fhasta=:fhasta";

	/**
	 * Takes company and language from the request's Detail when one is present; otherwise the
	 * lookup runs without those filters.
	 */
	public static InputStream getReport(Connection pConn, String pName) throws Exception {
		Detail detail = RequestData.getDetail();
		if (detail != null) {
			return getReport(pConn, pName, detail.getCompany(), detail.getLanguage());
		}
		return getReport(pConn, pName, null, null);
	}

	public static InputStream getReport(Connection pConn, String pName, Integer company, String language)
			throws Exception {

		InputStream inputStream;
		Configuration properties = PropertiesHandler.getConfig("reports");
		Boolean vReadDatabase = properties.getBoolean("readDataBase");
		if (vReadDatabase) {
			inputStream = getReportDataBase(pConn, pName, company, language);
		} else {
			inputStream = getReportPath(pName);
		}
		return inputStream;

	}

	/**
	 * Busca el formato en el Path del File del properties
	 */
	private static InputStream getReportPath(String pName) throws Exception {
		Configuration repProperties = PropertiesHandler.getConfig("fitreports");
		// The configured directory, the name and ".jasper" are joined with no separator added, so
		// the configured path must end with one.
		String path = repProperties.getString("report.receipt.path") + pName + ".jasper";
		File file = new File(path);
		return new FileInputStream(file);
	}

	private static InputStream getReportDataBase(Connection pConn, String pName, Integer company, String language)
			throws Exception {
		Helper.setSession(HbSession.getInstance().openSession(pConn));
		// The upper-cased name is tried first and the name as given is the fallback. REP099 is
		// thrown only when both lookups miss.
		Tjasperreports report = getReportBean(pName.toUpperCase(), company, language);
		if (report == null) {
			report = getReportBean(pName, company, language);
			if (report == null) {
				throw new TorravioException("REP099", "Sub Reporte " + pName + " no se ha encontrado");
			}
		}
		return report.getFormatoreporte().getBinaryStream();
	}

	/**
	 * Each optional filter adds its HQL clause and its bound parameter together, so a null company
	 * or language drops both. fhasta is always matched against
	 * ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP.
	 */
	private static Tjasperreports getReportBean(String nombre, Integer company, String language) {

		boolean hasCompany = company != null;
		boolean hasLanguage = language != null;

		String hql = HQL_REPORTE_POR_NOMBRE;
		hql = hql.concat(hasCompany ? " and rp.pk.cpersona_compania=:cia" : "");
		hql = hql.concat(hasLanguage ? " and rp.pk.cidioma=:language" : "");

		UtilHB utilHB = new UtilHB();

		utilHB.setSentence(hql);
		utilHB.setString("nombre", nombre);
		if (hasCompany) {
			utilHB.setInteger("cia", company);
		}
		if (hasLanguage) {
			utilHB.setString("language", language);
		}
		utilHB.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		return (Tjasperreports) utilHB.getObject();
	}
}
