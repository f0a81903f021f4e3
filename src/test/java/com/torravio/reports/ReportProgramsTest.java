/*
 * Runs the report programs end to end: ReportCompile turns a jrxml into a .jasper that
 * ReportManager fills, ReportServlet is served through proxied request and response objects, and a
 * design compiled into Tjasperreports is filled by ReportProcessor. serve logs each setter the
 * servlet calls in responseSettings and gathers written bytes in body, and both fields are shared
 * by every call in one test.
 */
package com.torravio.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torravio.ReportsTestBase;
import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.hb.persistence.gene.front.Tjasperreports;
import com.torravio.hb.persistence.gene.front.TjasperreportsKey;
import com.torravio.processor.report.ReportProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ReportProgramsTest extends ReportsTestBase {

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    private final List<String> responseSettings = new ArrayList<String>();

    private void serve(Map<String, String> pParameters) throws Exception {
        // getParameterNames answers with the map's keys, and every other request method is
        // answered by looking up its first argument in the map, which covers getParameter(name)
        // and gives null for unknown names.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName()
                        .equals("getParameterNames") ? Collections.enumeration(pParameters.keySet())
                                : pParameters.get(args[0]));
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int pByte) {
                ReportProgramsTest.this.body.write(pByte);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener pListener) {
            }
        };
        // Each setter call is logged as its name and first argument, such as "setStatus 500";
        // getOutputStream returns the stub stream and any other method returns null.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    if (method.getName().startsWith("set")) {
                        this.responseSettings.add(method.getName() + " " + args[0]);
                    }
                    return method.getName().equals("getOutputStream") ? out : null;
                });
        new ReportServlet().service(request, response);
    }

    /**
     * Expects a ServletException whose cause's text contains pCause and a recorded status of 500;
     * fail() throws an AssertionError, which this catch does not take, so a request that succeeds
     * fails the test.
     */
    private void assertServletRefuses(Map<String, String> pParameters, String pCause) throws Exception {
        this.responseSettings.clear();
        try {
            serve(pParameters);
            fail();
        } catch (ServletException e) {
            assertTrue(e.getCause().toString(), e.getCause().toString().contains(pCause));
            assertTrue(this.responseSettings.contains("setStatus 500"));
        }
    }

    @Test
    public void reportCompileWritesADesignThatReportManagerFills() throws Exception {
        File jrxml = this.folder.newFile("simple.jrxml");
        Files.copy(getClass().getResourceAsStream("/designs/simple.jrxml"), jrxml.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        File jasper = new File(this.root + "simple.jasper");
        ReportCompile.main(new String[] { jrxml.getPath(), jasper.getPath() });
        // The compiled file is filled with TITULO set to "compilado", which must show up in the
        // text output.
        new ReportManager(new FileInputStream(jasper), this.body, "TEXT", Map.of("TITULO", "compilado")).evalReport();
        assertTrue(this.body.toString(StandardCharsets.UTF_8).contains("TITULO compilado"));
    }

    @Test
    public void reportCompileLogsAMissingArgumentOrABrokenDesign() throws Exception {
        // With a single argument main logs an ArrayIndexOutOfBoundsException instead of throwing;
        // the empty roto.jrxml is the broken design, logged as well and leaving no .jasper behind,
        // for two log records in all.
        ReportCompile.main(new String[] { "solo.jrxml" });
        File broken = this.folder.newFile("roto.jrxml");
        ReportCompile.main(new String[] { broken.getPath(), this.root + "roto.jasper" });
        assertEquals(2, this.logged.size());
        assertTrue(this.logged.get(0).getThrown() instanceof ArrayIndexOutOfBoundsException);
        assertTrue(!new File(this.root + "roto.jasper").exists());
    }

    @Test
    public void servletAnswersTheReportWithItsTypeAndClosesItsSession() throws Exception {
        // The design is written under the fixed report folder the servlet reads NAME from, and
        // removed in the finally block even when an assertion fails.
        writeDesign(new File("/TorraVio/report/SERVLET_TEST.jasper"), "servlet");
        try {
            serve(Map.of("NAME", "SERVLET_TEST", "TYPE", "TEXT", "pA_TITULO", "Web", "pA_NUMERO", "41"));
            // For TEXT the content type is the only response setting made.
            assertEquals(List.of("setContentType text/plain"), this.responseSettings);
            assertTrue(this.body.toString(StandardCharsets.UTF_8).contains("Web 42 fila"));
            // No Helper session is left open once service returns.
            assertNull(Helper.getSession());

            // body is shared between serve calls, so it is emptied before the PDF run, whose
            // output must begin with the %PDF header.
            this.body.reset();
            serve(Map.of("NAME", "SERVLET_TEST", "TYPE", "PDF", "pA_TITULO", "Web", "pA_NUMERO", "1"));
            assertTrue(this.body.toString(StandardCharsets.UTF_8).startsWith("%PDF"));
        } finally {
            Files.delete(Paths.get("/TorraVio/report/SERVLET_TEST.jasper"));
        }
    }

    @Test
    public void servletPassesOnlyPxParametersAndRefusesNamesWithDots() throws Exception {
        writeDesign(new File("/TorraVio/report/SERVLET_TEST.jasper"), "servlet");
        try {
            // Neither A_NUMERO, which lacks the p prefix, nor pAB_NUMERO is taken as the number
            // the design needs, and both refusals are expected to name A_NUMERO.
            assertServletRefuses(Map.of("NAME", "SERVLET_TEST", "TYPE", "TEXT", "pA_TITULO", "x", "A_NUMERO", "1"),
                    "EL PARAMETRO (A_NUMERO)");
            assertServletRefuses(Map.of("NAME", "SERVLET_TEST", "TYPE", "TEXT", "pA_TITULO", "x", "pAB_NUMERO", "1"),
                    "EL PARAMETRO (A_NUMERO)");
            // A NAME holding "../" is refused as an invalid report name.
            assertServletRefuses(Map.of("NAME", "../report/SERVLET_TEST", "TYPE", "TEXT"), "Nombre de reporte no valido");
        } finally {
            Files.delete(Paths.get("/TorraVio/report/SERVLET_TEST.jasper"));
        }
    }

    @Test
    public void compiledDesignStoredInTjasperreportsIsFilledByReportProcessor() throws Exception {
        String jrxml = new String(getClass().getResourceAsStream("/designs/simple.jrxml").readAllBytes(),
                StandardCharsets.UTF_8);
        Helper.beginTransaction();
        // compile on a ReportManager built without streams yields the compiled design, saved under
        // COMPILADO, 1 and ES with the default expiry and committed before ReportProcessor looks
        // it up by NAME.
        Helper.save(new Tjasperreports(new TjasperreportsKey("COMPILADO", 1, "ES",
                ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP), new ReportManager(null, null, ReportTypes.PDF).compile(jrxml)));
        Helper.commitTransaction();
        // R_TITULO in the request arrives as the TITULO value, and the REPORTE field holds the
        // text output encoded in Base64.
        String report = new ReportProcessor().process(detail("NAME", "COMPILADO", "TYPE", "TEXT", "R_TITULO", "guardado"))
                .findFieldByName("REPORTE").getStringValue();
        assertTrue(new String(Base64.getDecoder().decode(report), StandardCharsets.UTF_8).contains("TITULO guardado"));
    }
}
