/*
 * Tests report output generation. The first test fills the report configuration tables and a
 * CLIENTES table through plain SQL, runs SQLGenerator for a report and reads back the lines it
 * stored in treprepsalida. The second test checks how AssembleNumberFormat turns a three-character
 * code into a number format.
 */
package com.torravio.generate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torravio.ReportsTestBase;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.reports.auxiliar.AssembleNumberFormat;

import org.junit.Test;

public class SQLGeneratorTest extends ReportsTestBase {

    private static final String CURRENT = "TIMESTAMP '2999-12-31 00:00:00'";

    /**
     * Builds a request for report pReport with a TREPPARAMETROS table. pParameters alternate field
     * name and suggested value, so an odd count runs past the end of the array.
     */
    private static Detail request(String pReport, String... pParameters) {
        Table parameters = new Table("TREPPARAMETROS", "trepparametros");
        for (int i = 0; i < pParameters.length; i += 2) {
            Record record = new Record();
            record.addField(new Field("CCAMPO", pParameters[i]));
            record.addField(new Field("VALORSUGERIDO", pParameters[i + 1]));
            parameters.addRecord(record);
        }
        Detail detail = detail("REPORTE", pReport);
        detail.addTable(parameters);
        return detail;
    }

    @Test
    public void reportOutputHasFixedTextLabelsAndTheFilteredRowsCutAndPadded() throws Exception {
        // Clears the configuration and output tables so that rows left by other tests cannot add
        // structures or lines.
        for (String table : new String[] { "Trepstructurereport", "Trepstructure", "Trepfieldstructure",
                "Trepparameters", "treprepsalida" }) {
            sql("DELETE FROM " + table);
        }
        sql("INSERT INTO treprepsalida (creporte, cusuario, linea, texto) VALUES ('R1', 'OTRO', 9, 'viejo'), ('R1', 'USR', 8, 'anterior')");
        sql("CREATE TABLE IF NOT EXISTS CLIENTES (NOMBRE VARCHAR(20), SALDO NUMERIC(10, 2), CIUDAD VARCHAR(3), FECHA DATE)");
        sql("DELETE FROM CLIENTES");
        sql("INSERT INTO CLIENTES VALUES ('ANA MARIA', 150.5, 'GYE', DATE '2024-05-01'), ('ANGEL', 150.5, 'GYE',"
                + " DATE '2023-01-01'), ('ANIBAL', 150.5, 'UIO', DATE '2024-06-01'), ('BETO', 150.5, 'GYE',"
                + " DATE '2024-06-01'), ('ANDRES', 7.0, 'GYE', DATE '2024-06-01')");
        // R1 lists four structures in order. CAB and DET are defined, MAL reads a column that
        // CLIENTES lacks, and NOEXISTE has no Trepstructure row, so only CAB and DET produce
        // lines.
        sql("INSERT INTO Trepstructurereport (creporte, cestructura, fhasta, orden) VALUES ('R1', 'CAB', " + CURRENT
                + ", 1), ('R1', 'MAL', " + CURRENT + ", 2), ('R1', 'DET', " + CURRENT + ", 3), ('R1', 'NOEXISTE', " + CURRENT
                + ", 4), ('R2', 'DET', " + CURRENT + ", 1)");
        sql("INSERT INTO Trepstructure (cestructura, fhasta, cvistanegocio, formatonumero) VALUES ('CAB', " + CURRENT
                + ", 'TCONSULTAREPORTEPARAMETROS', NULL), ('DET', " + CURRENT + ", 'CLIENTES', ',.2'), ('MAL', " + CURRENT
                + ", 'CLIENTES', NULL)");
        // Length 0 keeps a field out of the printed line while it still filters. CIUDAD (= GYE)
        // and FECHA (>= its configured value) filter DET but never print.
        sql("INSERT INTO Trepfieldstructure (cestructura, fhasta, ccampo, orden, longitud, tipocampo, operador, filtro,"
                + " etiqueta, valordefault) VALUES ('CAB', " + CURRENT + ", 'VALORFIJO', 1, 0, 'T', NULL, NULL, NULL,"
                + " 'REPORTE DE CLIENTES'), ('DET', " + CURRENT + ", 'NOMBRE', 1, 6, 'T', NULL, NULL, 'Nombre', NULL),"
                + " ('DET', " + CURRENT + ", 'SALDO', 2, 8, 'N', NULL, NULL, 'Saldo', NULL), ('DET', " + CURRENT
                + ", 'CIUDAD', 3, 0, 'T', '=', 'GYE', 'Ciudad', NULL), ('MAL', " + CURRENT + ", 'NOHAY', 1, 5, 'T', NULL, NULL,"
                + " NULL, NULL), ('DET', " + CURRENT
                + ", 'FECHA', 4, 0, 'F', '>=', '2024-01-01', NULL, NULL)");
        sql("INSERT INTO Trepparameters (creporte, cestructura, fhasta, ccampo, tipocampo) VALUES ('R1', 'DET', "
                + CURRENT + ", 'NOMBRE', 'T'), ('R1', 'DET', " + CURRENT + ", 'SALDO', 'N'), ('R2', 'DET', " + CURRENT
                + ", 'CIUDAD', 'T')");

        // NOMBRE 'AN%' keeps the four names starting with AN. Balance 150.5 then drops ANDRES,
        // city GYE drops ANIBAL and the date filter drops ANGEL, leaving only ANA MARIA.
        new SQLGenerator().generateReportOut(request("R1", "NOMBRE", "AN%___", "SALDO", "150.5___"));

        // Fields are cut or padded to their length and each ends with a tab. ANA MARIA becomes
        // 'ANA MA', 150.5 with ',.2' is right-aligned in 8 as '  150.50', and the header pads
        // 'Saldo' to 8.
        assertEquals("CAB REPORTE DE CLIENTES ;DET Nombre\tSaldo   \t;DET ANA MA\t  150.50\t;null viejo;",
                sql("SELECT cestructura, texto FROM treprepsalida ORDER BY linea"));
        // The missing NOEXISTE structure is logged, not thrown, and its message is the second
        // record of the run.
        assertTrue(this.logged.get(1).getMessage().contains("NO SE ENCUENTRA DEFINIDA LA ESTRUCTURA NOEXISTE"));

        // A defined parameter with no supplied value filters on an empty value, not on another one's.
        Helper.commitTransaction();
        // R2 defines only CIUDAD as a parameter, but the request supplies OTRO. DET therefore gets
        // just its header line, and USR's R1 lines are gone.
        new SQLGenerator().generateReportOut(request("R2", "OTRO", "GYE___"));
        assertEquals("DET Nombre\tSaldo   \t;null viejo;", sql("SELECT cestructura, texto FROM treprepsalida ORDER BY linea"));

        try {
            // A report with no structures is refused with REP012.
            new SQLGenerator().generateReportOut(request("R9"));
            fail();
        } catch (TorravioException e) {
            assertEquals("REP012", e.getCode());
        }
    }

    @Test
    public void numberFormatTakesGroupingDecimalSeparatorAndDecimals() throws Exception {
        // The code gives grouping separator, decimal separator and number of decimals. ',.2'
        // formats 1234.5 as 1,234.50; '.,3' swaps the separators and keeps three decimals.
        assertEquals("#,##0.00", new AssembleNumberFormat().returnNumberFormat(",.2").toPattern());
        assertEquals("1,234.50", new AssembleNumberFormat().returnNumberFormat(",.2").format(1234.5));
        assertEquals("1.234,500", new AssembleNumberFormat().returnNumberFormat(".,3").format(1234.5));
    }
}
