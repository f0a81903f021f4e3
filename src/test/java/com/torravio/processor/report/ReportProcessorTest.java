/*
 * Tests ReportProcessor end to end with the design SIMPLE stored for company 1 in ES. It covers
 * on-line reports in Base64, file naming on disk, refused requests, design names that reach
 * outside their folder, special commands around the report, batch requests on their own thread and
 * bills files. The base class points every path at a temporary folder, so files are looked for in
 * its otros and batch subfolders.
 */
package com.torravio.processor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torravio.ReportsTestBase;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ReportProcessorTest extends ReportsTestBase {

    /** A special command that notes each detail it sees and whether the report was in it. */
    public static class RecordingCommand extends ReportCommand {
        /**
         * Static because the processor builds the command from the class name stored in
         * Tcommandmanagement. The test has no handle on that instance, so it reads back here what
         * the command saw.
         */
        static final List<Detail> SEEN = new ArrayList<Detail>();
        static final List<String> PHASES = new ArrayList<String>();

        public Detail preReport(Detail pDetail) {
            SEEN.add(pDetail);
            // Whether REPORTE is already present shows if this phase ran before or after the
            // report was made.
            PHASES.add("pre " + (pDetail.findFieldByName("REPORTE") != null));
            return pDetail;
        }

        public Detail postReport(Detail pDetail) {
            SEEN.add(pDetail);
            PHASES.add("post " + (pDetail.findFieldByName("REPORTE") != null));
            return pDetail;
        }
    }

    @Before
    public void designs() throws Exception {
        // Stored before each test as the current row for company 1 and language ES, so a request
        // in another language finds no design.
        storeDesign("SIMPLE", 1, "ES", "simple");
    }

    private static byte[] report(Detail pDetail) {
        // With enviarEnXml at 1, the report comes back in the REPORTE field as Base64 text.
        return Base64.getDecoder().decode(pDetail.findFieldByName("REPORTE").getStringValue());
    }

    private static String text(Detail pDetail) {
        return new String(report(pDetail), StandardCharsets.UTF_8);
    }

    private static void assertRefused(String pCode, Detail pDetail) throws Exception {
        try {
            new ReportProcessor().process(pDetail);
            fail(pCode);
        } catch (TorravioException e) {
            assertEquals(pCode, e.getCode());
        }
    }

    private static String today(String pPattern) {
        return new SimpleDateFormat(pPattern).format(new Date());
    }

    @Test
    public void onLineReportComesBackInBase64WithItsContentType() throws Exception {
        // The lowercase type 'text' is accepted and gives text/plain. The R_TITULO value shows up
        // in the output after 'TITULO'.
        Detail text = new ReportProcessor().process(detail("NAME", "SIMPLE", "TYPE", "text", "R_TITULO", "Saldos"));
        assertEquals("text/plain", text.findFieldByName("CONTENT-TYPE").getValue());
        assertTrue(text(text), text(text).contains("TITULO Saldos"));
        assertTrue(text(text).contains("fila"));

        Detail pdf = new ReportProcessor().process(detail("NAME", "SIMPLE", "TYPE", "PDF", "R_TITULO", "x"));
        assertEquals("application/pdf", pdf.findFieldByName("CONTENT-TYPE").getValue());
        assertTrue(text(pdf).startsWith("%PDF"));

        Detail xls = new ReportProcessor().process(detail("NAME", "SIMPLE", "TYPE", "XLS", "R_TITULO", "x"));
        assertEquals("application/vnd.ms-excel", xls.findFieldByName("CONTENT-TYPE").getValue());
        // The Excel output is checked by the first byte of its binary header rather than as text.
        assertEquals((byte) 0xD0, report(xls)[0]);
    }

    @Test
    public void reportOnDiskIsNamedByUserTerminalAndNameOrByComodinOrFixedName() throws Exception {
        // With enviarEnXml at 0 the report is written under otros, and REPORTE holds only the file
        // name, built as user_terminal_name.
        PropertiesHandler.getConfig("reports").setProperty("enviarEnXml", "0");
        Detail plain = new ReportProcessor().process(detail("NAME", "SIMPLE", "TYPE", "TEXT", "R_TITULO", "x"));
        assertEquals("USR_T1_SIMPLE.txt", plain.findFieldByName("REPORTE").getValue());
        assertTrue(read(new File(this.root + "otros/USR_T1_SIMPLE.txt")).contains("TITULO x"));

        // Each COMODIN token is replaced in turn: report name, terminal, date as yyyyMMdd,
        // subsystem 04, transaction 1001, version 01 and the ARCHIVO value A. The unknown [otro]
        // adds nothing.
        Detail tokens = new ReportProcessor().process(detail("NAME", "SIMPLE", "TYPE", "PDF", "R_TITULO", "x",
                "COMODIN", "[reporte][terminal][fecha][subsistema][transaccion][version][nombre][otro]", "ARCHIVO", "A"));
        assertEquals("SIMPLET1" + today("yyyyMMdd") + "04100101A.pdf", tokens.findFieldByName("REPORTE").getValue());
        assertTrue(new File(this.root + "otros/" + tokens.findFieldByName("REPORTE").getValue()).isFile());

        Detail dateTime = new ReportProcessor().process(detail("NAME", "SIMPLE", "TYPE", "TEXT", "R_TITULO", "x",
                "COMODIN", "[fechahora]"));
        String name = dateTime.findFieldByName("REPORTE").getStringValue();
        // [fechahora] gives twelve digits beginning with yyyyMMddHH. Only that prefix is compared,
        // so the last two digits may differ between the run and the check.
        assertTrue(name, name.matches("\\d{12}\\.txt") && name.startsWith(today("yyyyMMddHH")));

        Detail fixed = new ReportProcessor().process(detail("NAME", "SIMPLE", "TYPE", "TEXT", "R_TITULO", "x",
                "NOMBREFIJO", "1"));
        // NOMBREFIJO 1 drops the user and terminal and names the file after the report alone.
        assertEquals("SIMPLE.txt", fixed.findFieldByName("REPORTE").getValue());
    }

    @Test
    public void requestWithoutTypeNameOrDesignIsRefused() throws Exception {
        // A blank type gives REP002 and a missing name REP003. A design not stored for the name,
        // or not for the request's language, gives REP017.
        assertRefused("REP002", detail("NAME", "SIMPLE", "TYPE", " "));
        assertRefused("REP003", detail("TYPE", "PDF"));
        assertRefused("REP017", detail("NAME", "NINGUNO", "TYPE", "PDF"));
        Detail english = new Detail("USR", "T1", "04", "1001", "01", 1, "EN", "MSG1");
        english.addField(new Field("NAME", "SIMPLE"));
        english.addField(new Field("TYPE", "PDF"));
        assertRefused("REP017", english);
    }

    @Test
    public void nameThatClimbsOutOfItsFolderIsRefused() throws Exception {
        // With readDataBase false, the design is read from a .jasper file in the designs folder.
        PropertiesHandler.getConfig("reports").setProperty("readDataBase", "false");
        writeDesign(new File(this.root + "x.jasper"), "simple");
        File design = writeDesign(new File(this.root + "designs/SIMPLE.jasper"), "simple");
        try {
            // '../x' would resolve from designs to the x.jasper placed at the root. It is refused
            // with REP017, whose cause is FileNotFoundException.
            new ReportProcessor().process(detail("NAME", "../x", "TYPE", "PDF", "R_TITULO", "x"));
            fail();
        } catch (TorravioException e) {
            assertEquals("REP017", e.getCode());
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
        Detail fromFile = new ReportProcessor().process(detail("NAME", "SIMPLE", "TYPE", "TEXT", "R_TITULO", "archivo"));
        assertTrue(text(fromFile).contains("TITULO archivo"));
        // isOpen reads /proc/self/fd, so this check holds only on Linux; it confirms the design
        // file was closed after the report.
        assertFalse(isOpen(design));

        PropertiesHandler.getConfig("reports").setProperty("readDataBase", "true");
        PropertiesHandler.getConfig("reports").setProperty("enviarEnXml", "0");
        // A name stored in the database can also climb out. With NOMBREFIJO the file would be
        // ../fuera.txt under otros, so the run must end in FileNotFoundException and no fuera.txt
        // may appear at the root.
        storeDesign("../fuera", 1, "ES", "simple");
        try {
            new ReportProcessor().process(detail("NAME", "../fuera", "TYPE", "TEXT", "R_TITULO", "x", "NOMBREFIJO", "1"));
            fail();
        } catch (FileNotFoundException e) {
            assertFalse(new File(this.root + "fuera.txt").exists());
        }
    }

    @Test
    public void specialCommandsRunBeforeAndAfterTheReportOnTheSameDetail() throws Exception {
        // A single command registered for transaction 2002, so only this test's request reaches
        // RecordingCommand.
        sql("INSERT INTO Tcommandmanagement (csubsistema, ctransaccion, versiontransaccion, orden, comando)"
                + " VALUES ('04', '2002', '01', 1, ?)", RecordingCommand.class.getName());
        Detail detail = new Detail("USR", "T1", "04", "2002", "01", 1, "ES", "MSG1");
        detail.addField(new Field("NAME", "SIMPLE"));
        detail.addField(new Field("TYPE", "PDF"));
        detail.addField(new Field("R_TITULO", "x"));
        // The processor returns the very detail it received. Both phases saw that same object:
        // before the report without REPORTE, after it with REPORTE.
        assertSame(detail, new ReportProcessor().process(detail));
        assertEquals(List.of("pre false", "post true"), RecordingCommand.PHASES);
        assertEquals(List.of(detail, detail), RecordingCommand.SEEN);
    }

    @Test
    public void batchRequestAnswersAtOnceAndWritesItsReportOnAThreadOfItsOwn() throws Exception {
        PropertiesHandler.getConfig("reports").setProperty("enviarEnXml", "0");
        Detail detail = detail("NAME", "SIMPLE", "TYPE", "TEXT", "R_TITULO", "lote", "BATCH", "1");
        new ReportProcessor().process(detail);
        // REP001 is the immediate answer, and the report is made later on another thread. The test
        // therefore polls until REPORTE appears, up to 300 checks 100 ms apart (30 seconds).
        assertEquals("REP001", detail.getResponse().getCode());
        waitFor(() -> detail.findFieldByName("REPORTE") != null);
        // A batch name is user_ followed by subsystem, transaction, report name and terminal, and
        // the file goes in the batch folder.
        assertEquals("USR_041001SIMPLET1.txt", detail.findFieldByName("REPORTE").getValue());
        assertTrue(read(new File(this.root + "batch/USR_041001SIMPLET1.txt")).contains("TITULO lote"));
    }

    @Test
    public void billsFileIsNamedByItsBankOrPage() throws Exception {
        storeDesign("ENVIO_COBROS_GUAYAQUIL", 1, "ES", "simple");
        Detail guayaquil = detail("NAME", "ENVIO_COBROS_GUAYAQUIL", "TYPE", "TEXT", "R_TITULO", "x", "CHARGEFILE", "1");
        // executeReport is called directly, with an empty list passed in, so the report runs on
        // the test's own thread.
        new ThreadBatchReport(Collections.emptyList(), guayaquil).executeReport(guayaquil);
        // CHARGEFILE with the Guayaquil bills design names the file REM_, then the date, then
        // _710.
        assertEquals("REM_" + today("yyyyMMdd") + "_710.txt", guayaquil.findFieldByName("REPORTE").getValue());
        assertTrue(new File(this.root + "batch/REM_" + today("yyyyMMdd") + "_710.txt").length() > 0);

        PropertiesHandler.getConfig("reports").setProperty("readDataBase", "false");
        File design = writeDesign(new File(this.root + "designs/SIMPLE.jasper"), "simple");
        Detail page = detail("NAME", "SIMPLE", "TYPE", "TEXT", "R_TITULO", "x", "CHARGEFILE", "1", "R_PAGE", "4");
        new ThreadBatchReport(Collections.emptyList(), page).executeReport(page);
        // With R_PAGE 4, the bills file for another design is named by the date followed by 05.
        // The design read from a file must be closed afterwards.
        assertEquals(today("yyyyMMdd") + "05.txt", page.findFieldByName("REPORTE").getValue());
        assertFalse(isOpen(design));
    }
}
