/*
 * Runs a report on its own thread so the caller does not wait for it. The constructor captures the
 * request and the command list, and run() repeats the same pre-report, report and post-report
 * sequence that the synchronous processor uses, inside one Hibernate transaction opened on this
 * thread. executeReport loads the compiled .jasper design, either from the Tjasperreports table or
 * from the fitreports folder. It then writes the output in one of three ways: as a bank-charge
 * text file, as Base64 in REPORTE, or as a file in the batch folder. REPORTE holds the file name
 * in the two file cases.
 */
package com.torravio.processor.report;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.base64.Base64OutputStream;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.hb.persistence.gene.front.Tjasperreports;
import com.torravio.hb.persistence.trans.Tcommandmanagement;
import com.torravio.processor.helper.ProcessorHelper;
import com.torravio.reports.ReportManager;
import com.torravio.reports.ReportTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * 
 * Esta clase Genera el Reporte en .pdf en base a un query programado en JasperReports
 * con Parametros ingresados dentro del Detail
 * 
 */
public class ThreadBatchReport extends Thread 
{

	/**
	 * Looks up one design by format name, company and language, keeping only the row whose fhasta
	 * equals the default expiry timestamp.
	 */
	private static final String HQL_REPORTE_POR_NOMBRE = "select rp from Tjasperreports rp where "
        + "rp.pk.cformatoreporte=:nombre and rp.pk.cpersona_compania=:cia and "
        + "rp.pk.cidioma=:idm and rp.pk.fhasta=:fhasta";

	private static final String R_NAME = "NAME";
	
	private static final ProcessorHelper PROCESSOR_HELPER = ProcessorHelper.getInstance();
	
	/**
	 * These are the special commands run before and after the report, once with _PRE_REPORT set to
	 * 1 and once with it set to 0.
	 */
	private List<Tcommandmanagement> lTcommandmanagement;
	
    private Detail request ;

    private ReportManager reportManager = null;
    
    /**
     * This is passed to every processSpecialCommands call, and is worked out once in the
     * constructor.
     */
    private boolean bpm = false;
    
    /**
     * Used only for getReportParameters and for expanding COMODIN patterns through getReportName.
     */
    private ReportProcessor reportProcessor = new ReportProcessor();
    
    /**
     * Copied from the request in the constructor so that getReportBean can bind them in its query
     * on this thread.
     */
    private Integer company;
    
    private String language;
    /** 
     * Este Metodo es el constructor de La clase ThreadBatchReport
     * @param plistTcommandmanagement
     * @param pDetail
     */
	public ThreadBatchReport(List<Tcommandmanagement> plistTcommandmanagement, Detail pDetail) 
	{
		lTcommandmanagement = plistTcommandmanagement;
		request = pDetail;
		company = pDetail.getCompany();
        language = pDetail.getLanguage();
        bpm = PROCESSOR_HELPER.verifyBPM(pDetail);
	}
    
	
	@Override
    public void run() {
		try
        {    
            // Session, origin and the Hibernate transaction are set up before any command runs,
            // because the special commands and the database read of the design run on this thread.
            RequestData.setSession(request);
            RequestData.setOrigin(request);
            Helper.setSession(HbSession.getInstance().openSession());
            Helper.beginTransaction();

            // The pre pass must run before executeReport and the post pass after it. Both read the
            // same request object, which now carries REPORTE.
            request.findFieldByNameCreate("_PRE_REPORT").setValue("1");
	        request=PROCESSOR_HELPER.processSpecialCommands(request, lTcommandmanagement,bpm);
	        
	        request=executeReport(request);
	        
	        request.findFieldByNameCreate("_PRE_REPORT").setValue("0");		        
	        request=PROCESSOR_HELPER.processSpecialCommands(request, lTcommandmanagement,bpm);
	        
            // The commit is reached only if every step succeeds. On an exception the message is
            // logged, the commit is skipped, and finally still closes the session.
            Helper.commitTransaction();	           
        }
        catch (Exception e)
        {
        	TorravioLogger.getLogger().error(e.getMessage());
        }
	    finally
        {
	    	Helper.closeSession();
        }
    }
	

public Detail executeReport(Detail pDetail) throws Exception{
	
	Configuration config = PropertiesHandler.getConfig("reports");
	Boolean vReadDatabase= config.getBoolean("readDataBase");
	
    Field fAux = pDetail.findFieldByName("TYPE");
    // existField throws when the field is absent, so the next line can dereference fAux without a
    // null check.
    this.existField(pDetail, "TYPE");
    // The upper-cased type goes to both ReportManager and ReportTypes.valueOf.
    String type = fAux.getValue().toString().toUpperCase();

    fAux = pDetail.findFieldByName(R_NAME);
    this.existField(pDetail, R_NAME);
       
    
    
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    Map<String, Object> parameters = reportProcessor.getReportParameters(pDetail);
    ByteArrayOutputStream reportFile =  this.getFile(vReadDatabase, fAux);
    InputStream bin =new ByteArrayInputStream(reportFile.toByteArray());
    String enviarEnXml = config.getString("enviarEnXml");
    // CHARGEFILE equal to "1" takes priority over the enviarEnXml setting.
    if(isSendingBills(pDetail))
    	this.sendingBillsReport(pDetail, type, bin, parameters, config);
    else if(enviarEnXml.compareTo("1")==0)
    {    	
        this.reportManager = new ReportManager(bin, output, type,parameters);
        reportManager.evalReport();
        // The reply carries the report in Base64; the disk case below puts only the file name in
        // REPORTE.
        String dataReport = Base64OutputStream.codificar(output.toByteArray());
        pDetail.addField(new Field("REPORTE", dataReport));
        pDetail.addField(new Field("CONTENT-TYPE", reportManager.getContentType()));
    }
    else
    {
        String ruta=config.getString("rutaReportes");
    	String carpetaBatch = config.getString("carpetaBatch");
    	File f = new File(ruta + carpetaBatch);
    	f.mkdir();
    	
    	// This fixed pattern expands through getReportName. For example, subsystem 04, transaction
    	// 2001, NAME CARTA and terminal T1 give 042001CARTAT1. With user U, the file is then
    	// U_042001CARTAT1.pdf when the type's extension is pdf.
    	Field comodin = new Field("COMODIN","[subsistema][transaccion][reporte][terminal]");
    	pDetail.addField(comodin);
    	String nombre = pDetail.getUser() + "_" + this.getComodin(pDetail) + "." + ReportTypes.valueOf(type).getExtension();
    	String  archivo = ruta + carpetaBatch + nombre;

    	// fileInside rejects a name that resolves outside ruta + carpetaBatch, for example when a
    	// field value holds "../".
    	FileOutputStream out = new FileOutputStream(fileInside(ruta + carpetaBatch, new File(archivo)));
    	this.reportManager = new ReportManager(bin, out, type,parameters);
        reportManager.setDetail(pDetail);
    	try {
    		reportManager.evalReport();
    	} finally {
    		out.close();
    	}
    	
    	pDetail.addField(new Field("REPORTE", nombre));    	
    }
       
    bin.close();

    output.close();
	
	return pDetail;
}

/**
 * Both branches copy the whole stream in 9999-byte chunks. A read returning -1 at the end ends the
 * loop.
 */
private ByteArrayOutputStream getFile(Boolean vReadDatabase, Field fAux) throws Exception {
	ByteArrayOutputStream reportBytes = new ByteArrayOutputStream();
	if(vReadDatabase)
	{
	    Tjasperreports report = this.getReportBean(fAux.getValue().toString());
	    InputStream in = report.getFormatoreporte().getBinaryStream();    	
	    byte []	b = new byte[9999]; 
	    int car;      
	    do  {
		    car = in.read(b);
		    if(car>0)
		    	reportBytes.write(b, 0, car);
	    }while(car>0);
	    in.close();
	}
	else
	{
		Configuration config = PropertiesHandler.getConfig("fitreports");
		// The design file is report.receipt.path + name + ".jasper", and it must resolve inside
		// that folder.
		String path = config.getString("report.receipt.path") + fAux.getValue().toString() + ".jasper";
		File file = new File(path);    
	    InputStream in = new FileInputStream(fileInside(config.getString("report.receipt.path"), file));
	    byte []	b = new byte[9999]; 
	    int car;      
	    do  {
		    car = in.read(b);
		    if(car>0)
		    	reportBytes.write(b, 0, car);
	    }while(car>0);
	    in.close();
	}
	return reportBytes;
}

private Tjasperreports getReportBean(String nombre) throws Exception {
	UtilHB utilHB = new UtilHB();
	utilHB.setSentence(ThreadBatchReport.HQL_REPORTE_POR_NOMBRE);
	utilHB.setString("nombre", nombre);
	utilHB.setInteger("cia", company);
	utilHB.setString("idm", language);
	utilHB.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
	return (Tjasperreports) utilHB.getObject();

}

/**
 * Devuelve el archivo si se ubica dentro de la carpeta indicada por la ruta base
 */
private static File fileInside(String base, File file) throws IOException {
	String prefix = String.valueOf(base);
	File dir = prefix.length() == 0 || prefix.endsWith("/") || prefix.endsWith(File.separator)
			? new File(prefix + ".") : new File(prefix).getAbsoluteFile().getParentFile();
	String dirPath = dir.getCanonicalPath();
	if (!dirPath.endsWith(File.separator))
		dirPath += File.separator;
	if (!file.getCanonicalPath().startsWith(dirPath))
		throw new FileNotFoundException(file.getPath());
	return file;
}

/**
 * Only absence is checked, not a blank value. For names other than TYPE and NAME nothing is
 * thrown.
 */
private void existField(Detail pDetail,String vName) throws TorravioException{
    Field fAux = pDetail.findFieldByName(vName);
    if (fAux==null)
    {
	   if (vName.compareTo("TYPE")==0)
    	throw new TorravioException("REP002", "TIPO DE REPORTE NO DETERMINADO", new Object[0]);
	   else if (vName.compareTo(R_NAME)==0)
    		throw new TorravioException("REP003", "NOMBRE DEL REPORTE NO DETERMINADO", new Object[0]);
    }
	
}

/**
 * With no COMODIN the name is user + terminal. A pattern that expands to "" falls back to user +
 * terminal + the database date.
 */
private String getComodin(Detail pDetail) throws Exception {
    String nombre = "";
    Field fAux = pDetail.findFieldByName("COMODIN");
    if (fAux==null)
    {
    	nombre = pDetail.getUser() + pDetail.getTerminal();
    }
    if (fAux!=null)
    {
    	nombre = reportProcessor.getReportName(fAux.getValue().toString(), pDetail);
    	if (nombre.compareTo("")==0)
    		nombre =  pDetail.getUser() + pDetail.getTerminal() + ApplicationDates.getDBDate().toString();
    }
    
    return nombre;
}


/**
 * The field is matched on its string value "1". A missing field means false.
 */
private boolean isSendingBills(Detail pDetail) {
	return pDetail.findFieldByName("CHARGEFILE") != null && pDetail.findFieldByName("CHARGEFILE").getStringValue().compareTo("1") == 0;
}


/**
 * The output goes to the batch folder under the name built by reportNameSendingBills, and REPORTE
 * receives that name.
 */
private void sendingBillsReport(Detail pDetail, String type, InputStream bin, Map<String,Object> parameters, Configuration config) 
																													throws Exception{
	String nombre = this.reportNameSendingBills(pDetail);
    String ruta=config.getString("rutaReportes");
	String carpetaBatch = config.getString("carpetaBatch");
	File f = new File(ruta + carpetaBatch);
	f.mkdir();
	String  archivo = ruta + carpetaBatch + nombre;

	FileOutputStream out = new FileOutputStream(archivo);
	this.reportManager = new ReportManager(bin, out, type,parameters);
    reportManager.setDetail(pDetail);
	try {
		reportManager.evalReport();
	} finally {
		out.close();
	}
	pDetail.addField(new Field("REPORTE", nombre));	
	
}

private String reportNameSendingBills(Detail pDetail) throws Exception {
	String nombre = "";
	// The prefix depends on the NAME value. Any other name gets no prefix.
	if(pDetail.findFieldByName(R_NAME).getValue().toString().compareTo("ENVIO_COBROS_BANCO_BOLIVARIANO") == 0)
		nombre = "01767";
	if (pDetail.findFieldByName(R_NAME)!=null && pDetail.findFieldByName(R_NAME).getStringValue().compareTo("ENVIO_COBROS_GUAYAQUIL") == 0)
		nombre = "REM_";
	int sequence = 0;
	// java.sql.Date prints as yyyy-mm-dd, so the three substrings append the year, month and day
	// digits without dashes.
	Date actualdate = (Date) BeanManager.convertObject(ApplicationDates.getDBTimestamp(),Date.class);
	nombre += actualdate.toString().substring(0,4); 
	nombre += actualdate.toString().substring(5,7);
    nombre += actualdate.toString().substring(8,10);
    // ENVIO_COBROS_GUAYAQUIL ends with a fixed "_710". Every other name gets a two-digit sequence
    // instead.
    if (pDetail.findFieldByName(R_NAME)!=null && pDetail.findFieldByName(R_NAME).getStringValue().compareTo("ENVIO_COBROS_GUAYAQUIL") == 0)
    	nombre += "_710";
    else
    {
        if(pDetail.findFieldByName("R_PAGE")!= null && pDetail.findFieldByName("R_PAGE").getValue()!= null)
	    {
        	// The sequence is R_PAGE + 1. R_PAGE 4 gives "05", R_PAGE 12 gives "13", and a missing
        	// R_PAGE leaves 0, giving "00".
        	sequence = pDetail.findFieldByName("R_PAGE").getIntegerValue();
        	sequence ++;
	    }
    	if(sequence < 10)
    	{
    		nombre += "0";
    		nombre += sequence;
    	}
    	else 
    	{
    		nombre += sequence ;
    	}
    }
	
	nombre+=".txt";
	return nombre;
}

}
