/*
 * Loads a compiled JasperReports report from an input stream, fills it over a database connection
 * and exports it to an output stream in the format that the report type gives. Callers supply
 * parameter values through a constructor or putParameter, then call evalReport. evalReport first
 * gathers default values from the header of a request detail, then converts or fills each
 * prompting parameter, and finally fills and exports with the text character size taken from
 * configuration. compile works on its own: it turns report XML source into compiled bytes wrapped
 * as a Blob, and it uses no instance state.
 */
package com.torravio.reports;

import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.query.ReportsParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.configuration.Configuration;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generar el reporte con los parametros especificados
 *
 */
public class ReportManager extends Thread {

    /**
     * Compiled report that evalReport deserializes; it is not closed here, so the caller owns it
     * (Receipt closes it in a finally block).
     */
    private InputStream reportData;

    private OutputStream output;

    /**
     * Supplies both the exporter used by evalReport and the value returned by getContentType.
     */
    private ReportTypes type;

    /**
     * Values handed to the fill. validateReportParameters rewrites entries here with converted
     * values, and evalReport adds pagination and locale entries.
     */
    private Map<String, Object> parameterValues;

    /**
     * Optional request detail; when it is null, setSessionParameters falls back to
     * RequestData.getDetail().
     */
    private Detail detail;
    
    /**
     * Header fields keyed by node name, used only as fallback values for prompting parameters the
     * caller did not set.
     */
    private Map<String, Object> sessionParameterValues = new HashMap<String, Object>();

    /**
     * Creador
     * @param pReport
     * @param pOutput
     * @param pType
     */
    public ReportManager(InputStream pReport, OutputStream pOutput, ReportTypes pType) {
        this.reportData = pReport;
        this.output = pOutput;
        this.type = pType;
        // A fresh map per instance, so putParameter and the four-argument constructor can add to
        // it at once.
        this.parameterValues = new HashMap<String, Object>();
    }

    public ReportManager(InputStream pReport, OutputStream pOutput, String pType, Map<String, Object> pParameters) {
        this(pReport, pOutput, ReportTypes.valueOf(pType));
        // Added after this(...) has created the map; entries with the same name as later
        // putParameter calls are overwritten by those calls.
        this.parameterValues.putAll(pParameters);
    }

    /**
     * The request whose header gives the session defaults; without it, the request of this thread.
     */
    public void setDetail(Detail pDetail) {
        // Only takes effect if called before evalReport, which is where the detail is read.
        this.detail = pDetail;
    }

    /**
     * Parses the XML source, compiles it to a byte array and converts those bytes to a Blob
     * through BeanManager.
     */
    public Blob compile(String pSource) throws Exception {
        // getBytes() uses the platform default charset, so non-ASCII source depends on that
        // setting.
        ByteArrayInputStream bin = new ByteArrayInputStream(pSource.getBytes());
        JasperDesign design = JRXmlLoader.load(bin);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        JasperCompileManager.compileReportToStream(design, bout);
        bout.close();
        bin.close();
        return (Blob) BeanManager.convertObject(bout.toByteArray(), Blob.class);
    }

    /**
     * Imprime el reporte en el output stream
     * @throws Exception
     */
    public void evalReport() throws Exception {
        JRExporter exporter = this.type.getExporter();
        // Deserializes the compiled report; the stream is read from its current position.
        JasperReport report = (JasperReport) JRLoader.loadObject(this.reportData);
        // Must run before validation, because validation uses these session values as fallbacks.
        this.setSessionParameters();

        this.validateReportParameters(report);
        Configuration param = ReportsParam.getConfig();

        // Set after validation; these names are system-defined, so validation skips them, and they
        // overwrite any caller value. Ignoring pagination yields one continuous page.
        this.parameterValues.put(JRParameter.IS_IGNORE_PAGINATION, Boolean.TRUE);
        this.parameterValues.put(JRParameter.REPORT_LOCALE, Locale.ENGLISH);
        // Fills using the connection from Helper; every prompting parameter has a value by this
        // point, or REP004 was already thrown.
        JasperPrint impresor = JasperFillManager.fillReport(report, this.parameterValues, Helper.getConnection());

        exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, this.output);
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, impresor);
        // Parametros de configuracion para la exportacion a TXT
        exporter.setParameter(JRTextExporterParameter.CHARACTER_WIDTH,
                Float.valueOf(param.getString("report.character.width")));
        // Float.valueOf fails on a missing or non-numeric setting, so the export stops before
        // anything is written to the output.
        exporter.setParameter(JRTextExporterParameter.CHARACTER_HEIGHT, Float.valueOf(param
                .getString("report.character.height")));
        exporter.exportReport();
    }

    /**
     * Contiene el tipo de reporte a generar
     * @return
     * @throws Exception
     */
    public String getContentType() throws Exception {
        return this.type.getContentType();
    }

    /**
     * @param pName
     * @param pValue
     */
    public void putParameter(String pName, Object pValue) {
        this.parameterValues.put(pName, pValue);
    }

    /** Convertir los parametros a su tipo de datos correcto
     */
    @SuppressWarnings("unchecked")
    private void validateReportParameters(JasperReport pReport) throws Exception {
        // Only prompting, non-system parameters are checked. A value set by the caller wins and is
        // converted to the declared class. A missing value takes the matching session field,
        // converted. A name found in neither map raises REP004.
        JRParameter[] parameters = pReport.getParameters();
        for (JRParameter parameter : parameters) {
            String name = parameter.getName();
            if (parameter.isSystemDefined() || !parameter.isForPrompting()) {
                continue;
            }

            if (!this.parameterValues.containsKey(name)) {
                if (!this.sessionParameterValues.containsKey(name)){                    
                    throw new TorravioException("REP004",
                            "EL PARAMETRO ({0}){1} NO TIENE VALOR", new Object[] { name,
                                    parameter.getDescription() });
                } else {
                    //Uso las variables de esion que coinsiden con los parametros como valor ppor defecto
                    //de los parametros.
                    this.putParameter(name, BeanManager.convertObject(this.sessionParameterValues.get(name),
                            parameter.getValueClass()));
                }
            }
            else {
                Object value = this.parameterValues.get(name);
                // Classes are compared by simple name. For example, a String "5" for an Integer
                // parameter ("String" vs "Integer") is converted, but two different classes that
                // are both named "Date" are left as they are.
                if (value.getClass().getSimpleName().compareTo(parameter.getValueClass().getSimpleName()) != 0) {
                    value = BeanManager.convertObject(value, parameter.getValueClass());
                    this.parameterValues.put(name, value);
                }
            }
        }
    }
    
    /**
     * Carga las variables de session para usar como parametros del reporte por defecto
     */
    private void setSessionParameters() {
        try {
			// An explicitly set detail takes priority over the one bound to the current request.
			Detail detail = this.detail != null ? this.detail : RequestData.getDetail();
            if (detail == null) {
                // With no detail, no defaults are loaded, and every prompting parameter then needs
                // an explicit value.
                return;
            }
            Node header = detail.getHeaderNode();
            // Every child node is read by its DOM name, so text nodes such as whitespace between
            // elements show up under the name "#text".
            NodeList fields = header.getChildNodes();            
            for (int i = 0; i < fields.getLength(); i++) {
                Node field = fields.item(i);
                String fieldName = field.getNodeName();                            
                String fieldValue = field.getTextContent(); 
                // The first field with a given name wins, and entries persist if evalReport runs
                // again on the same instance.
                if (!this.sessionParameterValues.containsKey(fieldName)) {
                    this.sessionParameterValues.put(fieldName, fieldValue);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, leaving whatever fields were collected before it; the
            // report still runs.
            TorravioLogger.getLogger().warn(
                    "Problemas al setear parámetros automáticos de la sesión", e);
        }
    }
}
