package com.torravio.processor.report;

import com.torravio.common.ApplicationDates;
import com.torravio.common.base64.Base64OutputStream;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.hb.persistence.gene.front.Tjasperreports;
import com.torravio.hb.persistence.trans.Tcommandmanagement;
import com.torravio.processor.AbstractProcessor;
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
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * Esta clase es el Procesador utilizado para generar el objeto PDF y colocarlo en el tag Reporte como Base 64 en memoria	
 * 
 */
public class ReportProcessor extends AbstractProcessor
{
    /**
     * Only the row whose fhasta equals ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP matches, so
     * earlier versions of a report format are never picked up.
     */
    private static final String HQL_REPORTE_POR_NOMBRE = "select rp from Tjasperreports rp where "
            + "rp.pk.cformatoreporte=:nombre and rp.pk.cpersona_compania=:cia and "
            + "rp.pk.cidioma=:idm and rp.pk.fhasta=:fhasta";

    private static final String VNAME = "NAME";

    private static final String VTYPE = "TYPE";

    private static final Configuration CONFIG = PropertiesHandler.getConfig("reports");

    private Integer company;

    private String language;

    /**
     * Batch requests return at once with REP001 while the report runs on its own thread. Otherwise
     * the special commands run twice around the report, first with _PRE_REPORT=1 and then with 0.
     */
    public Detail process(Detail pDetail) throws Exception
    {
    		
        boolean isBatch = PROCESSOR_HELPER.checkBatchReport(pDetail);
        List<Tcommandmanagement> lTcommandmanagement = PROCESSOR_HELPER.getTcommandmanagement(pDetail);
        
        if (isBatch)
        {
        	// The thread gets the same Detail instance, so the caller's response and the thread's
        	// changes share one object.
        	ThreadBatchReport tbr = new ThreadBatchReport(lTcommandmanagement,pDetail);
        	tbr.start();
            GeneralResponse generalResponse =new GeneralResponse("REP001", "REPORTE BATCH EN PROCESO ....");
            pDetail.setResponse(generalResponse);
        }
        else
        {
	        // The flag must be set before each processSpecialCommands call, because ReportCommand
	        // uses it to choose preReport or postReport.
	        pDetail.findFieldByNameCreate("_PRE_REPORT").setValue("1");
	        pDetail = PROCESSOR_HELPER.processSpecialCommands(pDetail, lTcommandmanagement,false);
	        executeReport(pDetail);
	        pDetail.findFieldByNameCreate("_PRE_REPORT").setValue("0");
	        pDetail = PROCESSOR_HELPER.processSpecialCommands(pDetail, lTcommandmanagement,false);	        
        }
        
        return pDetail;
    }
    
    /**
     * The whole rendered file is kept in memory and put Base64-encoded into REPORTE, so large
     * reports grow the Detail by about 4/3 of their size.
     */
    private Detail createDetailReport(Detail pDetail, InputStream bin, String type, Map<String,Object> parameters) throws Exception{
    	ByteArrayOutputStream output = new ByteArrayOutputStream();
    	ReportManager reportManager = new ReportManager(bin, output, type,parameters);
        reportManager.evalReport();
        
        String dataReport = Base64OutputStream.codificar(output.toByteArray());
        
        pDetail.addField(new Field("REPORTE", dataReport));
        pDetail.addField(new Field("CONTENT-TYPE", reportManager.getContentType()));
        
        output.close();
    	return pDetail;
    }
    
    /**
     * REPORTE holds only the file name, not the content, and the directory comes from rutaReportes
     * plus carpetaBatch or carpetaOtros. mkdir creates a single level only and its failure is
     * ignored.
     */
    private Detail createDiskReport(Detail pDetail, InputStream bin, String type, Map<String,Object> parameters) throws FileNotFoundException, IOException,Exception{
        String ruta=CONFIG.getString("rutaReportes");
        String nombre;
        String archivo;
        String directorio;
    	
    	
    	if (PROCESSOR_HELPER.checkBatchReport(pDetail)){
    		String carpetaBatch = CONFIG.getString("carpetaBatch");
        	directorio = ruta + carpetaBatch;
        	File f = new File(ruta + carpetaBatch);
        	f.mkdir();
        	nombre = this.getComodin(pDetail) + "." + ReportTypes.valueOf(type).getExtension();
        	archivo = ruta + carpetaBatch + nombre;
    	}else{
    		String carpeta = CONFIG.getString("carpetaOtros"); 
    		directorio = ruta + carpeta;
    		File f = new File(ruta + carpeta);
        	f.mkdir();
        	nombre = this.getComodin(pDetail) + "." + ReportTypes.valueOf(type).getExtension();
        	archivo = ruta + carpeta + nombre;
        	
        	// A present but null NOMBREFIJO value counts as not set; any non-null value switches
        	// the file name to the NAME field.
        	Object nombreFijo;
        	try
        	{
        		nombreFijo = pDetail.findFieldByName("NOMBREFIJO").getValue();
        	}
        	catch(Exception e)
        	{
        		LOGGER.debug("NOMBREFIJO NO DEFINIDO EN EL DETAIL, SE USARA UN GENERICO",e);
        		nombreFijo = null;
        	}
        	if(nombreFijo!=null)
        	{
        		nombre = this.getReportNameOnDemand(pDetail) + "." + ReportTypes.valueOf(type).getExtension();
            	archivo = ruta + carpeta + nombre;
        	}
    		
    	}

    	// fileInside rejects names that resolve outside directorio, for example a COMODIN or NAME
    	// containing "../".
    	FileOutputStream out = new FileOutputStream(fileInside(directorio, new File(archivo)));
    	ReportManager reportManager = new ReportManager(bin, out, type,parameters);
        try {
            reportManager.evalReport();
        } finally {
            out.close();
        }

        pDetail.addField(new Field("REPORTE", nombre));
        pDetail.addField(new Field("CONTENT-TYPE", reportManager.getContentType()));
        
    	return pDetail;
    }

    /**
     * Without COMODIN the name is user_terminal_NAME. If COMODIN produces an empty string, user,
     * terminal and DB date are used instead.
     */
    private String getComodin(Detail pDetail) throws Exception {
        String nombre;
        Field fAux = pDetail.findFieldByName("COMODIN");
        if (fAux == null)
            nombre = getReportNameNoDate(pDetail);
        else {
            String cadena = fAux.getValue().toString();
            nombre = getReportName(cadena, pDetail);
            if (nombre.compareTo("") == 0)
                nombre = getReportNameWithDate(pDetail);
        }
        return nombre;
    }
    
    /**
     * Arma el nombre del archivo a partir de los comodines contenidos en la cadena
     * @param cadena
     * @param pDetail
     * @return
     * @throws Exception 
     */
    public String getReportName(String cadena, Detail pDetail) throws Exception {
        String nombre;
        java.sql.Date systemdate = ApplicationDates.getDBDate();
        nombre = "";
        // Splitting on "]" and appending "]" again turns "[reporte][terminal]" into the tokens
        // "[reporte]" and "[terminal]". Unknown tokens and stray text add nothing to the name.
        String[] opciones = cadena.split("\\]");
        for (int i = 0; i < opciones.length; i++) {
            String opcion = opciones[i] + "]";
           
            // "[fecha]" writes the date as yyyyMMdd, and "[fechahora]" the date and time as
            // yyyyMMddHHmm, on the 24-hour clock.
            if (opcion.equalsIgnoreCase("[fecha]")) 
               nombre += getComodinFecha(systemdate, "yyyyMMdd");
            else if (opcion.equalsIgnoreCase("[fechahora]")) 
               nombre += getComodinFecha(systemdate, "yyyyMMddHHmm");
            else if (opcion.equalsIgnoreCase("[reporte]")) 
               nombre += getComodinReporte(pDetail);
            else if (opcion.equalsIgnoreCase("[terminal]")) 
               nombre += pDetail.getTerminal();
            else
            {
               nombre+=getNextReportName(opcion, pDetail);
            }
        }
        return nombre;
    }
    
    private String getNextReportName(String opcion,Detail detail){
        if (opcion.equalsIgnoreCase("[transaccion]")) 
            return detail.getTransaction();
        else if (opcion.equalsIgnoreCase("[subsistema]")) 
            return detail.getSubsystem();   
        else if(opcion.equalsIgnoreCase("[version]"))
            return detail.getVersion();
        else if(opcion.equalsIgnoreCase("[nombre]"))
            return getComodinName(detail);
        // An unrecognised token contributes an empty string rather than an error.
        return "";
    }

    /**
     * Obtiene la fecha de acuerdo a un formato específico
     * @param systemdate
     * @param format Formato de fecha, p.ej.: yyyyMMddhhmm
     * @return
     */
    private String getComodinFecha(java.sql.Date systemdate, String format) {
        // A new SimpleDateFormat is built on each call, so no formatter is shared between threads.
        return new SimpleDateFormat(format).format(systemdate);
    }
    
    /**
     * Obtiene los parámetros del reporte. Los campos del detail que inician con el prefijo R_ (R además del inicial
     * significa Report). Estos parámetros luego son colocados en el reporte para ser impresos
     * @param pDetail
     * @return
     */
    public ConcurrentHashMap<String, Object> getReportParameters(Detail pDetail)
    {
        ConcurrentHashMap<String, Object> parameters = new ConcurrentHashMap<String, Object>();
        for (Field field : pDetail.getFields())
        {
            String name = field.getName();
            // Only names starting with R_ are taken, with the prefix dropped: R_FECHA becomes
            // FECHA. java.sql.Date values keep their type, other values become strings, and nulls
            // become "". A ConcurrentHashMap rejects null values, which is why nulls are replaced.
            if (name.indexOf("R_") == 0)
            {
                if (field.getValue() != null) {

                    if (field.getValue().getClass().getCanonicalName().compareTo(Date.class.getCanonicalName())==0 )
                    {
                        parameters.put(name.substring(2), field.getValue());
                    }else
                    {
                        parameters.put(name.substring(2), field.getValue().toString());  
                    }
                } else {
                    parameters.put(name.substring(2), "");
                }
            }
        }
        // IDIOMA is put last, so it overrides a field named R_IDIOMA.
        parameters.put("IDIOMA", pDetail.getLanguage());
        return parameters;
    }
 

    /**
     * Obtiene el concatenado del nombre de usuario, terminal y nombre de reporte
     * @param pDetail
     * @return
     */
    private String getReportNameNoDate(Detail pDetail)
    {
        return pDetail.getUser() + "_" + pDetail.getTerminal() + "_"
                + pDetail.findFieldByName(VNAME).getValue();
    }

    
    /**
     * Devuelve el concatenado del nombre de usuario, terminal y la fecha de la base de datos
     * @param pDetail
     * @return
     */
    private String getReportNameWithDate(Detail pDetail)
    {
        // No separators are used here, unlike getReportNameNoDate.
        return pDetail.getUser() + pDetail.getTerminal()
                + ApplicationDates.getDBDate().toString();
    }

    /**
     * Obtiene el nombre del reporte/archivo
     * @param detail
     * @return archivo solicitado en el detail
     * @throws TorravioException 
     */
    private String getComodinName(Detail detail) throws TorravioException {
    	Field vField=detail.findFieldByName("ARCHIVO"); 
        if(vField==null)
            throw new TorravioException("DVI171","PARAMETRO NO ENVIADO.",new Object[0]);
        return vField.getValue().toString();
    }
    /**
     * Obtiene el nombre del reporte
     * @param pDetail
     * @return
     */
    private String getComodinReporte(Detail pDetail) {
        String nombre = "";
        Field fNombreReporte = pDetail.findFieldByName(VNAME);
        if (fNombreReporte != null) {
            nombre = fNombreReporte.getValue().toString();
        }
        return nombre;
    }

    /**
     * Ejecuta el reporte en forma externa al flujo de TorraVio
     */
    public void executeReportExternal(Detail pDetail) throws Exception
    {
        this.executeReport(pDetail);
    }
    
    /**
     * A field that is missing or blank fails with REP002 for TYPE, REP003 for NAME, and REP003
     * with the name filled in for any other field.
     */
    private String existField(Detail pDetail,String vName)
    {
        Field fAux = pDetail.findFieldByName(vName);
        if (fAux==null || StringUtils.isBlank(fAux.getStringValue()))
        {
    	   if (vName.compareTo(VTYPE)==0)
        	    throw new TorravioException("REP002", "TIPO DE REPORTE NO DETERMINADO", new Object[0]);
           else if (vName.compareTo(VNAME)==0)
        	    throw new TorravioException("REP003", "NOMBRE DEL REPORTE NO DETERMINADO", new Object[0]);
           else
        	   throw new TorravioException("REP003", "NO SE HA ENVIADO EL PARAMETRO {0}", new Object[]{vName});
        }
    	else
    		return fAux.getStringValue() ;
    }
   
    /**
     * De acuerdo a los parámetros enviados a través del detail, genera el objeto PDF y lo deja en un campo
     * denominado REPORTE para ser retornado como Base 64 en memoria al cliente. Se puede cambiar el tipo de archivo
     * a través del campo TYPE. NAME: Indica el nombre del formato del reporte. COMODIN: Indica el formato del nombre
     * del archivo.
     * @param pDetail
     * @return
     * @throws Exception
     */
    private Detail executeReport(Detail pDetail) throws Exception
    {

        // These values are stored on the instance for getReportBean, so a single ReportProcessor
        // must not run two reports at the same time.
        company = pDetail.getCompany();
        language = pDetail.getLanguage();
        
        boolean vReadDatabase = CONFIG.getBoolean("readDataBase");        
        ByteArrayOutputStream reportFile;
        
        String type = existField(pDetail, VTYPE).toUpperCase();
        String reportName = existField(pDetail, VNAME);
        ConcurrentHashMap<String, Object> parameters = getReportParameters(pDetail);        
        
        try
        {
        	//asigna el archivo jasper en formato binario que contiene el diseño del reporte a reportFile
        	reportFile = getFile(vReadDatabase, reportName);        
        }
        catch(Exception e)
        {
        	// Any failure to load the template, including a missing database row, is reported as
        	// REP017.
        	throw new TorravioException("REP017","REPORTE {0} NO ENCONTRADO",e,new Object[]{reportName});
        }
        
        InputStream bin =new ByteArrayInputStream(reportFile.toByteArray());        
        String enviarEnXml = CONFIG.getString("enviarEnXml");        
        // Only the exact string "1" selects the in-memory Base64 reply; any other value, including
        // a missing key, writes the report to disk.
        if("1".equals(enviarEnXml))
        	pDetail = this.createDetailReport(pDetail, bin, type, parameters);
        else
        	pDetail = this.createDiskReport(pDetail, bin, type, parameters);
        bin.close();

        return pDetail;
    }

	private String getReportNameOnDemand(Detail pDetail) {
		
		return pDetail.findFieldByName(VNAME).getStringValue();
	}

	private ByteArrayOutputStream getFile(boolean vReadDatabase, String reportName) throws Exception {
        InputStream in;
        FileInputStream fin;
        ByteArrayOutputStream reportBytes = new ByteArrayOutputStream();
        // Reading stops at the first read returning 0 or -1. The database path reads a BLOB from
        // the row for the current company and language.
        if (vReadDatabase)
		{
            Tjasperreports report = getReportBean(reportName);
            in = report.getFormatoreporte().getBinaryStream();
            byte[] b = new byte[9999];
            int car;
            do
            {
                car = in.read(b);
                if (car > 0)
                    reportBytes.write(b, 0, car);
            } while (car > 0);
            in.close();
        } 
        else
        {
			Configuration configFitReports = PropertiesHandler.getConfig("fitreports");
			String path = configFitReports.getString("report.receipt.path") + reportName + ".jasper";
            File file = new File(path);    
            // The template path is confined to report.receipt.path, so a NAME such as "../x" is
            // rejected.
            fin = new FileInputStream(fileInside(configFitReports.getString("report.receipt.path"), file));
            byte[] b = new byte[9999];
            int car;
            do
            {
                car = fin.read(b);
                if (car > 0)
                    reportBytes.write(b, 0, car);
            } while (car > 0);
            fin.close();
        }
		return reportBytes;
	}


    /**
     * Obtiene el detalle de un reporte a partir del nombre
     * @param nombre
     * @return
     * @throws Exception
     */
    private Tjasperreports getReportBean(String nombre) throws Exception 
    {
        UtilHB utilHB = new UtilHB();
        utilHB.setSentence(ReportProcessor.HQL_REPORTE_POR_NOMBRE);
        utilHB.setString("nombre", nombre);
        utilHB.setInteger("cia", company);
        utilHB.setString("idm", language);
        utilHB.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        return (Tjasperreports) utilHB.getObject();
    }

    /**
     * Devuelve el archivo si se ubica dentro de la carpeta indicada por la ruta base
     * @param base
     * @param file
     * @return
     * @throws IOException
     */
    private static File fileInside(String base, File file) throws IOException
    {
        String prefix = String.valueOf(base);
        // A base ending in a separator is treated as a directory. Otherwise its parent directory
        // is used, so "/a/b" confines files to "/a/".
        File dir = prefix.length() == 0 || prefix.endsWith("/") || prefix.endsWith(File.separator)
                ? new File(prefix + ".") : new File(prefix).getAbsoluteFile().getParentFile();
        String dirPath = dir.getCanonicalPath();
        // The trailing separator stops "/a/bc" from passing as inside "/a/b".
        if (!dirPath.endsWith(File.separator))
            dirPath += File.separator;
        if (!file.getCanonicalPath().startsWith(dirPath))
            throw new FileNotFoundException(file.getPath());
        return file;
    }

    

}
