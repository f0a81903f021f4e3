package com.torravio.reports;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;

/**
 * Tipos de salida de un reporte: extension, content type y exportador
 */
@SuppressWarnings("deprecation")
public enum ReportTypes {

    PDF("pdf", "application/pdf"),

    XLS("xls", "application/vnd.ms-excel"),

    TEXT("txt", "text/plain"),

    /**
     * Same extension and content type as TEXT, and getExporter also gives it the text exporter.
     */
    TEXT1("txt", "text/plain");

    private final String extension;

    private final String contentType;

    ReportTypes(String pExtension, String pContentType) {
        this.extension = pExtension;
        this.contentType = pContentType;
    }

    public String getExtension() {
        return this.extension;
    }

    public String getContentType() {
        return this.contentType;
    }

    /**
     * A new exporter on each call: an exporter keeps the parameters of the report it exports.
     */
    public JRExporter getExporter() {
        switch (this) {
        case PDF:
            return new JRPdfExporter();
        case XLS:
            return new JRXlsExporter();
        // Every type not listed above, TEXT and TEXT1 included, gets a text exporter.
        default:
            return new JRTextExporter();
        }
    }
}
