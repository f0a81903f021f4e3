/*
 * Checks how SubReportCall.getReport resolves a stored design by name and how a master design
 * pulls in its subreport when ReportProcessor fills it. MASTER, SUB and Mixto are stored before
 * each test, and the lookup test varies the name's case, the session's values and the readDataBase
 * setting.
 */
package com.torravio.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torravio.ReportsTestBase;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.processor.report.ReportProcessor;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;

public class SubReportCallTest extends ReportsTestBase {

    @Before
    public void designs() throws Exception {
        storeDesign("MASTER", 1, "ES", "master");
        storeDesign("SUB", 1, "ES", "sub");
        storeDesign("Mixto", 1, "ES", "sub");
    }

    /**
     * A name that cannot be resolved must raise REP099; a stream returned by mistake is closed
     * before fail runs.
     */
    private static void assertMissing(Connection pConnection, String pName) throws Exception {
        try {
            SubReportCall.getReport(pConnection, pName).close();
            fail(pName);
        } catch (TorravioException e) {
            assertEquals("REP099", e.getCode());
        }
    }

    @Test
    public void masterDesignFillsTheStoredSubreport() throws Exception {
        Detail request = detail("NAME", "MASTER", "TYPE", "TEXT");
        // The request is also set as the session, because the lookup depends on the session's
        // values, as the next test shows.
        RequestData.setSession(request);
        Detail detail = new ReportProcessor().process(request);
        String text = new String(Base64.getDecoder().decode(detail.findFieldByName("REPORTE").getStringValue()),
                StandardCharsets.UTF_8);
        assertTrue(text, text.contains("MAESTRO"));
        assertTrue(text, text.contains("DEL SUBREPORTE"));
    }

    @Test
    public void subreportIsLookedUpByUpperCaseNameThenAsGivenWithinTheRequestsCompanyAndLanguage() throws Exception {
        Connection connection = Helper.getConnection();
        // Mixto is stored as written, so it can only be found by the lookup that keeps the name as
        // given.
        SubReportCall.getReport(connection, "Mixto").close();
        assertMissing(connection, "ninguno");

        // Designs were stored for 1 and "ES", so a session carrying 2 and "ES" finds no SUB, while
        // one with both left null finds it.
        RequestData.setSession(new Detail("USR", "T1", "04", "1001", "01", 2, "ES", "MSG1"));
        assertMissing(connection, "sub");
        RequestData.setSession(new Detail("USR", "T1", "04", "1001", "01", null, null, "MSG1"));
        SubReportCall.getReport(connection, "sub").close();

        // With readDataBase set to false the design is read from the designs folder under root
        // instead of the database.
        PropertiesHandler.getConfig("reports").setProperty("readDataBase", "false");
        writeDesign(new File(this.root + "designs/archivo.jasper"), "sub");
        try (InputStream in = SubReportCall.getReport(connection, "archivo")) {
            assertTrue(in.read() != -1);
        }
    }
}
