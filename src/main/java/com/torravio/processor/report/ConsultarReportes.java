/*
 * Lists the report files in a configured batch folder and attaches them to the request as table
 * rows. execute takes the strings built by recuperarNombreArchivos and puts each one in a record
 * with a single field "parametro1". Any exception while reading the configuration or the folder is
 * logged, and the strings collected so far are returned.
 */
package com.torravio.processor.report;

import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.query.QueryCommand;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Consulta los reportes generados para el usuario
 */
public class ConsultarReportes extends QueryCommand {

	private static final long serialVersionUID = 1L;

	public Detail execute(Detail pDetail) throws Exception {

		Table tablaReportes = new Table("TCONSULTAREPORTEPARAMETROS", "tconsultareporteparametros1");
		for (String nombreArchivo : recuperarNombreArchivos(pDetail)) {
			Record record = new Record();
			Field field = new Field("parametro1");
			field.setValue(nombreArchivo);
			record.addField(field);
			tablaReportes.addRecord(record);

		}
		// The table is added even when no file matched, so callers get an empty table rather than
		// none.
		pDetail.addTable(tablaReportes);

		return pDetail;
	}

	public List<String> recuperarNombreArchivos(Detail pDetail) {
		List<String> listaArchivos = new ArrayList<String>();

		try {
			PropertiesHandler properties = new PropertiesHandler("reports");
			String ruta = properties.getValue("rutaReportes");
			String carpeta = properties.getValue("carpetaBatch");
			String archivo = ruta + carpeta;

			// Se descarta el ultimo caracter de la ruta configurada
			File f = new File(archivo.substring(0, archivo.length() - 1));

			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {

				// Every check uses indexOf, so a name matches if it contains the user or extension
				// anywhere, for example "x.pdf.bak".
				if (files[i].isFile()
						&& files[i].getName().indexOf(pDetail.getUser()) != -1
						&& (files[i].getName().indexOf(".pdf") != -1
								|| files[i].getName().indexOf(".xls") != -1 || files[i]
								.getName().indexOf(".txt") != -1)) {

					// The size is converted to KB with two decimals, for example 1536 bytes gives
					// 1.50.
					BigDecimal size = new BigDecimal(files[i].length())
							.divide(BigDecimal.valueOf(1024), 2,
									BigDecimal.ROUND_HALF_UP);
					String suffix = "- GENERADO";

					// Un archivo vacio aun se esta generando
					if (files[i].length() == 0) {
						suffix = "- GENERANDO";
					}
					// This produces entries such as "rep.pdf Size: 1.50 KB - GENERADO".
					listaArchivos.add(files[i].getName() + " Size: " + size
							+ " KB " + suffix);
				}

			}
		} catch (Exception ex) {
			TorravioLogger.getLogger().error(ex);
		}
		return listaArchivos;
	}
}
