/*
 * Fills the compiled "header" design as TEXT into an in-memory stream, with an empty parameter map
 * and a detail handed over through setDetail before evalReport, and expects "TERMINAL T1 2" in the
 * rendered text.
 */
package com.torravio.reports;

import static org.junit.Assert.assertTrue;

import com.torravio.ReportsTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;

public class ReportManagerTest extends ReportsTestBase {

    @Test
    public void promptedParametersNamedAsHeaderValuesTakeThemFromTheRequest() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReportManager manager = new ReportManager(new ByteArrayInputStream(compiled("header")), out, "TEXT",
                new HashMap<String, Object>());
        manager.setDetail(detail());
        manager.evalReport();
        // The rendered text doubles as the failure message, so a failing run shows what was
        // produced.
        assertTrue(out.toString(StandardCharsets.UTF_8), out.toString(StandardCharsets.UTF_8).contains("TERMINAL T1 2"));
    }
}
