package com.torravio;

import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.apache.commons.configuration.Configuration;
import org.hibernate.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * What the host does around a processor: the session of the thread, settings pointed at a
 * temporary folder, and rows put in the test database.
 */
public abstract class ReportsTestBase {

    private static final Logger LOG = Logger.getLogger("com.torravio");

    /**
     * Compiled bytes per design name, kept for the whole test run so each design is compiled only
     * once.
     */
    private static final Map<String, byte[]> COMPILED = new HashMap<String, byte[]>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Session session;

    protected String root;

    /** What the module logs while a test runs. */
    protected final List<LogRecord> logged = new ArrayList<LogRecord>();

    /**
     * Collects every record of the com.torravio logger and, through the usual parent-handler
     * behaviour of java.util.logging, of its child loggers.
     */
    private final Handler handler = new Handler() {
        public void publish(LogRecord pRecord) {
            ReportsTestBase.this.logged.add(pRecord);
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @Before
    public void openSession() throws Exception {
        // Ends with a separator so that file names can be appended directly.
        this.root = this.folder.getRoot().getPath() + File.separator;
        Configuration reports = PropertiesHandler.getConfig("reports");
        reports.setProperty("rutaReportes", this.root);
        reports.setProperty("readDataBase", "true");
        reports.setProperty("enviarEnXml", "1");
        // Receipt designs are looked up in a designs folder under the temporary root.
        PropertiesHandler.getConfig("fitreports").setProperty("report.receipt.path", this.root + "designs" + File.separator);
        this.session = HbSession.getInstance().openSession();
        // Hands the test's open session to Helper, so module code works in the same session as the
        // test.
        Helper.setSession(this.session);
        LOG.addHandler(this.handler);
    }

    @After
    public void closeSession() {
        // The logger is static, so without this step each finished test's handler would keep
        // collecting records.
        LOG.removeHandler(this.handler);
        Helper.closeSession();
        this.session.close();
        // Clears the thread's request data, so the next test on this thread starts without a
        // session or origin.
        RequestData.setSession(null);
        RequestData.setOrigin(null);
    }

    /**
     * Runs SQL on its own committed connection, as a second program would, and gives back the rows
     * of a query, each as its columns joined by spaces and ended by ';'.
     */
    protected static String sql(String pSql, Object... pParameters) {
        String rows = "";
        // A new connection is in auto-commit mode, so each statement is committed at once and seen
        // by other connections.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:reports", "sa", "");
                PreparedStatement statement = connection.prepareStatement(pSql)) {
            for (int i = 0; i < pParameters.length; i++) {
                statement.setObject(i + 1, pParameters[i]);
            }
            // execute returns false for an update, which then gives an empty string. Null columns
            // print as "null", so a row holding NULL and 'viejo' gives "null viejo;".
            ResultSet result = statement.execute() ? statement.getResultSet() : null;
            while (result != null && result.next()) {
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    rows += (i > 1 ? " " : "") + result.getString(i);
                }
                rows += ";";
            }
        } catch (Exception e) {
            // Wrapped in an unchecked exception so tests can call this without declaring
            // exceptions.
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /**
     * Synchronized because the cache is a plain HashMap shared by all tests.
     */
    protected static synchronized byte[] compiled(String pDesign) throws Exception {
        if (!COMPILED.containsKey(pDesign)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            JasperCompileManager.compileReportToStream(
                    ReportsTestBase.class.getResourceAsStream("/designs/" + pDesign + ".jrxml"), out);
            COMPILED.put(pDesign, out.toByteArray());
        }
        return COMPILED.get(pDesign);
    }

    /** Stores a compiled design in Tjasperreports as the current row. */
    protected static void storeDesign(String pName, Integer pCompany, String pLanguage, String pDesign) throws Exception {
        // MERGE with KEY replaces a row with the same key columns instead of failing on a
        // duplicate. The far-future fhasta marks the row as current.
        sql("MERGE INTO Tjasperreports (cformatoreporte, cpersona_compania, cidioma, fhasta, formatoreporte)"
                + " KEY (cformatoreporte, cpersona_compania, cidioma, fhasta) VALUES (?, ?, ?, TIMESTAMP '2999-12-31 00:00:00', ?)",
                pName, pCompany, pLanguage, compiled(pDesign));
    }

    /** Writes a compiled design to a file. */
    protected static File writeDesign(File pFile, String pDesign) throws Exception {
        // Creates missing parent folders first; an existing file is overwritten.
        pFile.getParentFile().mkdirs();
        Files.write(pFile.toPath(), compiled(pDesign));
        return pFile;
    }

    /** A request of user USR at terminal T1, subsystem 04, transaction 1001, version 01, company 1, in ES. */
    protected static Detail detail(Object... pFields) {
        return detailAt("T1", "1001", pFields);
    }

    /** A request of user USR, subsystem 04, version 01, company 1, in ES, message MSG1. */
    protected static Detail detailAt(String pTerminal, String pTransaction, Object... pFields) {
        Detail detail = new Detail("USR", pTerminal, "04", pTransaction, "01", 1, "ES", "MSG1");
        // Fields come as name-value pairs. An odd count fails on the missing value, and names must
        // be Strings.
        for (int i = 0; i < pFields.length; i += 2) {
            detail.addField(new Field((String) pFields[i], pFields[i + 1]));
        }
        return detail;
    }

    /** Whether this process still holds the file open, as Linux lists it under /proc/self/fd. */
    protected static boolean isOpen(File pFile) throws Exception {
        String path = pFile.getCanonicalPath();
        // Works only where /proc/self/fd exists; each entry resolves to a file the process holds
        // open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    protected static String read(File pFile) throws Exception {
        return new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
    }

    protected static void waitFor(BooleanSupplier pCondition) throws Exception {
        // Polls every 100 ms up to 300 times, about 30 seconds, and returns quietly on timeout, so
        // the caller must check the condition again.
        for (int i = 0; i < 300 && !pCondition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
