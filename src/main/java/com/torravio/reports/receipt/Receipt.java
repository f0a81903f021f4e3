/*
 * Renders the receipt formats set up for a transaction and sends each result to a printer of the
 * terminal. The constructor picks the account to show, loads the active print formats in sequence
 * order and looks up the terminal. print runs either every format or only the one named by the
 * "_REPORT_" field. On failure it retries once in TEXT type, trims trailing whitespace from each
 * line, formats the text and hands it to a new PrintDataThread. The report is read from the
 * database when configured and otherwise from a .jasper file that must lie inside the configured
 * directory. type and catchError are shared across formats, so after one fallback every later
 * format renders as TEXT and is not retried again.
 */
package com.torravio.reports.receipt;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.financial.FinancialRequest;
import com.torravio.dto.financial.ItemRequest;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.acco.Taccount;
import com.torravio.hb.persistence.acco.TaccountKey;
import com.torravio.hb.persistence.gene.Terminal;
import com.torravio.hb.persistence.gene.TerminalKey;
import com.torravio.hb.persistence.gene.front.Tjasperreports;
import com.torravio.hb.persistence.trans.Timpressionstransaction;
import com.torravio.query.ReportsParam;
import com.torravio.reports.ReportManager;
import com.torravio.reports.ReportTypes;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

/**
 * Imprime recibo de transacciones
 *
 */
public class Receipt {

    /**
     * Passed unchanged to every PrintDataThread that print starts.
     */
    protected boolean save = true;

    protected final Detail detail;

    /**
     * Starts as TEXT1 and becomes TEXT on the first render failure; it is never switched back for
     * this object.
     */
    protected ReportTypes type;

    protected final Configuration param;
    
    /**
     * Sent to reports as CCUENTA; getFinancialRequest sets a single space when no account
     * qualifies.
     */
    protected String account;
    
    /**
     * Active print formats in print order; the constructor guarantees at least one.
     */
    protected final List<Timpressionstransaction> printMeta;
    
    protected final Terminal terminal;
    
    /**
     * Set on the first fallback and never reset, which allows at most one retry for the whole
     * Receipt.
     */
    protected boolean catchError = false;
    /**
     * Selects active formats for the detail's subsystem, transaction, version and company, ordered
     * by print sequence, which is the order print follows.
     */
    private static final String IPM_HQL = "from com.torravio.hb.persistence.trans.Timpressionstransaction p where p.pk.csubsistema=:sub" +
                        " and p.pk.ctransaccion=:trn and p.pk.versiontransaccion=:ver" +
                        " and p.pk.cpersona_compania=:cia and p.activo='1' order by p.pk.stransaccionimpresion";
    
    /**
     * Finds a stored report by format name at the default expiry timestamp.
     */
    private static final String HQL_REPORTE_POR_NOMBRE = "select rp " +
            "from Tjasperreports rp " +
            "where rp.pk.cformatoreporte=:nombre " +
            "and rp.pk.fhasta=:fhasta";
    
    @SuppressWarnings("unchecked")
    public Receipt(Detail pDetail) throws Exception {
        this.detail = pDetail;
        // Runs after detail is assigned, because it reads the request items and the company from
        // the detail.
        this.getFinancialRequest();
        this.type = ReportTypes.TEXT1;
        this.param = ReportsParam.getConfig();
        UtilHB util = new UtilHB(IPM_HQL);
        util.setString("sub", pDetail.getSubsystem());
        util.setString("trn", pDetail.getTransaction());
        util.setString("ver", pDetail.getVersion());
        util.setInteger("cia", pDetail.getCompany());
        this.printMeta = util.getList(false);
        // A transaction without active formats cannot be printed, so construction fails with
        // REP010.
        if (this.printMeta.isEmpty()) {
            throw new TorravioException("REP010", "FORMATO DE IMPRESION DEL RECIBO NO DEFINIDO", new Object[0]); 
        }
        TerminalKey k = new TerminalKey(detail.getTerminal(), ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        // The terminal is looked up by the code from the detail at the default expiry timestamp.
        // It may be null if no such row exists, and getPrinter then raises REP008.
        this.terminal = Helper.getSession().get(Terminal.class, k);
    }

    /**
     * Ejecuta el reporte
     * @param pOut
     * @param pReportName
     * @throws Exception
     */
    public void executeReport(OutputStream pOut, String pReportName) throws Exception {
        // Opened before the try block; the finally block closes it whether evalReport succeeds or
        // throws.
        InputStream report = this.getReport(pReportName);
        try {
            // A new ReportManager per call, picking up the current type, including a fallback
            // already made.
            ReportManager rm = new ReportManager(report, pOut, this.type);
            // These are caller values, so they win over header fields with the same names and are
            // converted to each parameter's declared class during evaluation.
            rm.putParameter("detail", this.detail);
            rm.putParameter("subsystem", this.detail.getSubsystem());
            rm.putParameter("transaction", this.detail.getTransaction());
            rm.putParameter("version", this.detail.getVersion());
            rm.putParameter("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            rm.putParameter("language", this.detail.getLanguage());
            rm.putParameter("time", ApplicationDates.getDBTimestamp());
            rm.putParameter("mensaje", this.detail.getMessageId());
            rm.putParameter("CCUENTA", this.account);
            rm.evalReport();
        } finally {
            report.close();
        }
    }

    protected String getReportName(String pName) throws Exception {
        // The configured default is used only when pName is null; an empty name is kept as it is.
        String reportName = this.param.getString("report.receipt.default");
        if (pName != null) {
            reportName = pName;
        }
        return reportName;
    }

    private InputStream getReport(String pName) throws Exception {
        InputStream stream = null;
        Boolean readDB = PropertiesHandler.getConfig("reports").getBoolean("readDataBase");
        if (readDB) {
            // The database lookup uses pName as passed; the configured default name only applies
            // to the file path below.
            Tjasperreports report = this.getReportBean(pName);
            if (report != null && report.getFormatoreporte() != null) {
                stream = report.getFormatoreporte().getBinaryStream();
            }
        }

        // Falls back to the file when the database is off, no row exists, or the row has no stored
        // format.
        if (stream == null) {
            String reportName = this.getReportName(pName);

            String base = this.param.getString("report.receipt.path");
            // For example, base "reports/" and name "R01" give "reports/R01.jasper".
            String name = base + reportName + ".jasper";
            stream = new FileInputStream(this.getReportFile(base, name));
        }
        return stream;
    }

    private File getReportFile(String pBase, String pName) throws Exception {
        // The allowed directory is the parent of base + ".jasper". For example, "reports/" gives
        // "reports/.jasper", whose parent is "reports". Canonical paths resolve ".." before
        // comparing.
        File dir = new File(pBase + ".jasper").getAbsoluteFile().getParentFile().getCanonicalFile();
        File file = new File(pName).getCanonicalFile();
        String dirPath = dir.getPath();
        // A trailing separator stops a sibling such as "reports2" from passing the prefix test for
        // "reports".
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        if (!file.getPath().startsWith(dirPath)) {
            // A name that resolves outside the directory, such as "../x", is reported as not
            // found.
            throw new FileNotFoundException(pName);
        }
        return file;
    }
    
    /**
     * Returns whatever single object UtilHB yields; getReport handles a null result.
     */
    private Tjasperreports getReportBean(String pName) throws Exception {
        UtilHB utilHB = new UtilHB();
        utilHB.setSentence(HQL_REPORTE_POR_NOMBRE);
        utilHB.setString("nombre", pName);
        utilHB.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        return (Tjasperreports)utilHB.getObject();
    }
    
    /**
     * Printer codes "V" and "S" use the validation printer, "D" the documents printer and "R" the
     * reports printer. Any other code, a missing terminal or an empty printer name raises REP008.
     */
    private String getPrinter(String pType) throws Exception{
        String nombreImp = null;
        if (this.terminal != null) {
            if (pType.compareTo("V") == 0 || pType.compareTo("S") == 0)
                nombreImp = this.terminal.getCimpresora_validacion();
            if (pType.compareTo("D") == 0)
                nombreImp = this.terminal.getCimpresora_documentos();
            if (pType.compareTo("R") == 0)
                nombreImp = this.terminal.getCimpresora_reportes();
        }
        if ("".equals(nombreImp) || nombreImp == null) {
            throw new TorravioException("REP008", "LA TERMINAL {0} NO ESTA ASOCIADA A UNA IMPRESORA",
                    new Object[] { detail.getTerminal() });
        }
        return nombreImp;
    }

    
    
    public static synchronized String formatBlank(String pData) {
        // "" and "\n" both come back as "\n", because the lone newline is removed and
        // defaultIfEmpty restores it, while text such as "ABC\n" is returned unchanged.
        return StringUtils.defaultIfEmpty(pData.replaceAll("^\n$", ""), "\n");
    }

    /**
     * Imprime el recibo si el terminal tiene la impresora asociada
     * @throws Exception
     */
    public void print() throws Exception {
        // Empty means no specific format was requested, so every format is rendered.
        String str_report_name="";
        //Si el detalle de la transaccion tiene un item "_REPORT_" con un estring, 
        //que es un nombre de recibo, se ejecutara ese.Con esto las transacciones
        //que tienen muchos subreportes, los podran ejecutar cada uno independientemente.
        if (this.detail.findFieldByNameCreate("_REPORT_")!=null){
            str_report_name=this.detail.findFieldByNameCreate("_REPORT_").getStringValue();
        }         
        for (Timpressionstransaction trnImp : this.printMeta) {
            // A separate buffer per format, so output from one format never leaks into the next.
            ByteArrayOutputStream fout = new ByteArrayOutputStream();
            
            if (StringUtils.isNotEmpty(str_report_name)){
                // When a name is given, only formats whose receipt equals it print; if none match,
                // nothing prints and no error is raised.
                if (str_report_name.equals(trnImp.getRecibo())){
                    this.executeAndRetryReport(fout, str_report_name, trnImp);
                } else {
                    //No se encontro su recibo y entonces que se pase a imprimir el siguiente recibo.
                    continue;
                }
            } else {
                this.executeAndRetryReport(fout, str_report_name, trnImp);   
            }
            
            ByteArrayInputStream bin = new ByteArrayInputStream(fout.toByteArray());
            // The rendered bytes are decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(bin));
            String line = null;
            String data = "";
            do {
                line = reader.readLine();
                if (line != null) {
                    // readLine drops the line terminator, and trailing whitespace is trimmed. For
                    // example, "AB  \r\n" becomes "AB\n".
                    line = line.replaceAll("\\s+$", "");
                    data += line +"\n";
                }
            } while (line != null);
            data = this.getFormat(data);
            // Resolved per format; a REP008 here stops the loop, but threads already started for
            // earlier formats keep running.
            String printer=this.getPrinter(trnImp.getTipoimpresora());
            new PrintDataThread(detail, printer, data, trnImp.getCopias().intValue(), trnImp.getTipoimpresora(), save)
                    .start();
        }
    }

    protected String getFormat(String data) {
        return formatBlank(data);
    }
    
    //Toma la primera cuenta del request cuyo subsistema no sea el 03
    private void getFinancialRequest() throws Exception {
        String subsistema = null;
        String cuenta = null;
        this.account = null;        
        FinancialRequest financialRequest = this.detail.toFinancialRequest();
        List<ItemRequest> items = financialRequest.getItems();
        for (ItemRequest req: items){
            cuenta = req.getAccount();
            if (!"".equals(cuenta) && cuenta != null){
                subsistema = this.getSubsystem(cuenta);
                // Accounts without a Taccount row, or with an empty subsystem, are skipped as well
                // as those in "03".
                if (subsistema != null && !subsistema.equals("") && !subsistema.equals("03")){
                    this.account = cuenta;
                    break;
                }
            }
        }                
        // Ensures CCUENTA is never null when it is passed to the report.
        this.account = (this.account == null)?" ":this.account;
    }
    
    private String getSubsystem(String cuenta) throws Exception{
        // The account row is keyed by account, default expiry timestamp and the detail's company.
        TaccountKey taccountKey = new TaccountKey(cuenta,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP,this.detail.getCompany());
        Taccount taccount = Helper.getSession().get(Taccount.class,taccountKey);
        return ((taccount != null)?taccount.getCsubsistema():null);
    }
    
    /**
     * @param fout
     * @param str_report_name
     * @param trnImp
     * @throws Exception
     */
    private void executeAndRetryReport(ByteArrayOutputStream fout, 
            String str_report_name, 
            Timpressionstransaction trnImp)
                     throws Exception {
        
        try { 
            // An explicit "_REPORT_" name overrides the format's own receipt name.
            this.executeReport(fout,
                    (StringUtils.isNotEmpty(str_report_name)) ? str_report_name : trnImp.getRecibo());
        } catch (Exception e) {
            // catchError limits the fallback to a single attempt: it switches the type to TEXT and
            // renders this format again. A second failure is thrown to the caller.
            if (!this.catchError){
                TorravioLogger.getLogger().warn("Problemas al ejecutar el reporte en tipo " + this.type.getExtension() + ", probando en tipo " + ReportTypes.TEXT.getExtension(), e);
                this.type = ReportTypes.TEXT;
                this.catchError = true;
                // Discards partial output from the failed attempt before rendering again.
                fout.reset();
                this.executeAndRetryReport(fout, str_report_name, trnImp);
            } else {
                throw e;
            }
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so print can still read its bytes
            // afterwards.
            fout.close();
        }
    }
}
