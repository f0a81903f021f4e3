/*
 * Builds, for each structure configured for a report, either a SELECT over the structure's
 * business view or a line of literal text, and writes the results as numbered fixed-width text
 * rows for the requesting user. generateReportOut is the entry point. It deletes the user's
 * earlier output, then for each structure code calls loadQuery. loadQuery loads the structure
 * settings, fills parallel lists of column lengths, types and labels, and builds the WHERE clause
 * from report parameters and field filters. Instance fields carry this state between calls, so
 * per-structure values are reset after every structure, while the row counter runs across all of
 * them.
 */
package com.torravio.generate;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.rep.Trepfieldstructure;
import com.torravio.hb.persistence.rep.Trepoutreport;
import com.torravio.hb.persistence.rep.TrepoutreportKey;
import com.torravio.hb.persistence.rep.Trepparameters;
import com.torravio.hb.persistence.rep.Trepstructure;
import com.torravio.hb.persistence.rep.TrepstructureKey;
import com.torravio.reports.auxiliar.AssembleNumberFormat;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.engine.spi.SessionFactoryImplementor;

/**
 * Clase que se encarga de generar la sentencia SQL según los valores definidos
 * en la estructura respectiva.
 *
 */

public class SQLGenerator {

    /**
     * Closes a quoted literal and adds the conjunction; the trailing "AND " left after the last
     * condition is cut off in loadQuery.
     */
    private static final String AND = "' AND ";
    private String report;
    private String structure;
    /**
     * Number of columns selected for the current structure; each result row is read at positions 0
     * to count-1, and the value is reset to 0 after every structure.
     */
    private Integer count = 0;
    private String query = "";
    private String table;
    /**
     * These public settings are overwritten only when the structure defines a value, so a
     * structure that leaves one null keeps the value set by an earlier structure in the same run.
     */
    public Long length = 0L;
    public Long separator = null;
    public String dateFormat = null;
    public String hourFormat = null;
    public DecimalFormat numberFormat = null;
    public String capitalLetter = "0";
    public String title = "0";
    private Trepstructure trepstructure = null;
    /**
     * Maps a field code to "type-operator-filter", for example "T-=-ABC"; addFilters splits it
     * back into three parts, and it is cleared after each structure.
     */
    private Map<String, Object> filterParameters = new HashMap<String, Object>();
    /**
     * labels, fieldLengths and fieldTypes are parallel to the selected columns, in the order given
     * by the field query, and are cleared at the start of loadQuery.
     */
    private List<String> labels = new ArrayList<String>();
    private List<Integer> fieldLengths = new ArrayList<Integer>();
    private List<String> fieldTypes = new ArrayList<String>();
    /**
     * True when the structure's view is TCONSULTAREPORTEPARAMETROS; the query then holds literal
     * text to store, not SQL to run.
     */
    private boolean dummy = false;
    /**
     * Ordering by orden fixes the column positions that fieldLengths and fieldTypes are indexed
     * by.
     */
    private static final String HQL_FIELDS = "FROM Trepfieldstructure o WHERE o.pk.cestructura = :structure AND o.pk.fhasta = :fhasta ORDER BY o.orden";
    private static final String HQL_PARAMETERS = "FROM Trepparameters o WHERE o.pk.creporte = :report AND o.pk.cestructura = :structure AND o.pk.fhasta = :fhasta";
    /**
     * Native delete limited to the given user's output rows.
     */
    private static final String SQL_DELETEDATA = "DELETE FROM treprepsalida WHERE cusuario = :user";
    private static final String HQL_STRUCTURE = "SELECT o.pk.cestructura FROM Trepstructurereport o WHERE o.pk.creporte = :report AND o.pk.fhasta = :fhasta ORDER BY o.orden";

    /**
     * Obtiene los datos de la estructura.
     *
     * @throws Exception Cualquier error que ocurra en el sistema
     */
    private void getStructure() throws Exception {
        // Every lookup here uses DEFAULT_EXPIRY_TIMESTAMP as fhasta to select the current
        // definition.
        TrepstructureKey key = new TrepstructureKey(structure,
                ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        this.trepstructure = (Trepstructure) Helper.getBean(Trepstructure.class,
                key);
        // A missing structure raises REP013; generateReportOut catches this per structure, logs it
        // and moves on to the next one.
        if (this.trepstructure == null) {
            throw new TorravioException("REP013",
                                       "NO SE ENCUENTRA DEFINIDA LA ESTRUCTURA {0}",
                                       new Object[] { this.structure });
        }
    }

    /**
     * Carga la configuración definida para la estructura.
     *
     * @throws Exception Cualquier error que ocurra en el sistema
     */
    private void loadStructure() throws Exception {
        this.getStructure();
        this.table = this.trepstructure.getCvistanegocio();
        if (this.table.compareTo("TCONSULTAREPORTEPARAMETROS") == 0) {
            this.dummy = true;
        }
        // A null flag is treated as empty so toString cannot fail; only the exact text "1" enables
        // the fixed length, otherwise length keeps its previous value, which starts at 0.
        Object fixLength = this.trepstructure.getLogintudfija();
        fixLength = (fixLength == null) ? "" : fixLength;
        if (fixLength.toString().compareTo("1") == 0) {
            this.length = this.trepstructure.getLongitud();
        }
        if (this.trepstructure.getCaracterseparador() != null) {
            this.separator = this.trepstructure.getCaracterseparador();
        }
        if (this.trepstructure.getFormatofecha() != null) {
            this.dateFormat = this.trepstructure.getFormatofecha();
        }
        // The remaining optional settings follow the same only-if-not-null rule.
        this.completeLoadQuery();
    }

    /**
     * Completa el cargado de diferentes valores para el reporte.
     *
     * @throws Exception Cualquier error que ocurra en el sistema
     */
    private void completeLoadQuery() throws Exception {
        if (this.trepstructure.getFormatohora() != null) {
            this.hourFormat = this.trepstructure.getFormatohora();
        }
        if (this.trepstructure.getFormatonumero() != null) {
            // The configured format text is turned into a DecimalFormat only when one is defined;
            // otherwise numberFormat stays as it was.
            AssembleNumberFormat anf = new AssembleNumberFormat();
            this.numberFormat = anf.returnNumberFormat(this.trepstructure.getFormatonumero());
        }
        if (this.trepstructure.getLetracapital() != null) {
            this.capitalLetter = this.trepstructure.getLetracapital();
        }
        if (this.trepstructure.getTitulos() != null) {
            this.title = this.trepstructure.getTitulos();
        }
    }

    /**
     * Obtiene los datos de los campos de la estructura.
     *
     * @return Lista con los datos de los campos para la estructura
     * @throws Exception Cualquier error que ocurra en el sistema
     */
    private List<Trepfieldstructure> getStructureFields() throws Exception {
        UtilHB utilHB = new UtilHB();
        utilHB.setSentence(HQL_FIELDS);
        utilHB.setString("structure", this.structure);
        utilHB.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        List<Trepfieldstructure> fields = utilHB.getList();
        // A null list is reported as REP011 for this structure.
        if (fields == null) {
            throw new TorravioException("REP011",
                                       "NO SE ENCUENTRA DEFINIDOS LOS CAMPOS PARA LA ESTRUCTURA {0}",
                                       new Object[] { this.structure });
        }
        return fields;
    }

    /**
     * Obtiene los parámetros definidos para el reporte y la estructura.
     *
     * @param report Reporte sobre el cual obtendremos los parámetros
     * @return Lista con los parámetros obtenidos
     * @throws Exception Cualquier error que ocurra en el sistema
     */
    private List<Trepparameters> getParameters(String report) throws Exception {
        try {
            UtilHB utilHB = new UtilHB();
            utilHB.setSentence(HQL_PARAMETERS);
            utilHB.setString("report", report);
            utilHB.setString("structure", this.structure);
            utilHB.setTimestamp("fhasta",
                                ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            return utilHB.getList();
        } catch (TorravioException e) {
            return null;
        }
    }

    /**
     * Carga la estructura de campos para conformar la sentencia SQL según los
     * parámetros y sus respectivos campos.
     *
     * @param detail Información adicional
     * @throws Exception Cualquier error que ocurra en el sistema
     */
    private void loadQuery(Detail detail) throws Exception {
        // Collects the default values of VALORFIJO fields, each followed by a space; it becomes
        // the whole output line when the structure is dummy.
        String text = "";
        this.loadStructure();
        String columns = "";
        List<Trepfieldstructure> fields = this.getStructureFields();
        // Clears the lists before refilling them, because the same instance handles every
        // structure of the report in turn.
        this.labels.clear();
        this.fieldLengths.clear();
        this.fieldTypes.clear();
        for (Trepfieldstructure trepfieldstructure : fields) {
            // VALORFIJO entries only add literal text and never become selected columns.
            if (trepfieldstructure.getPk().getCcampo().compareTo("VALORFIJO") == 0) {
                text += trepfieldstructure.getValordefault() + " ";
            } else {
                // A length of 0 means the field is not selected; it matters only as a filter, and
                // only when a filter value is defined.
                if (trepfieldstructure.getLongitud().longValue() == 0) {
                    if (trepfieldstructure.getFiltro() != null) {
                        this.filterParameters.put(trepfieldstructure.getPk().getCcampo(),
                                                  trepfieldstructure.getTipocampo() + "-" +
                                                  trepfieldstructure.getOperador() +
                                                  "-" +
                                                  trepfieldstructure.getFiltro());
                    }
                } else {
                    // A selected column adds its length and type at the same index; a label is
                    // added only when one is defined, so labels can be shorter than the column
                    // list.
                    this.fieldLengths.add((Integer) BeanManager.convertObject(trepfieldstructure.getLongitud(),
                                                                              Integer.class));
                    this.fieldTypes.add(trepfieldstructure.getTipocampo());
                    columns += trepfieldstructure.getPk().getCcampo() + ", ";
                    this.count++;
                    if (trepfieldstructure.getEtiqueta() != null) {
                        this.labels.add(trepfieldstructure.getEtiqueta());
                    }
                }
            }
        }
        // Drops the trailing ", ", for example "A, B, " becomes "A, B".
        if (columns.length() > 2) {
            columns = columns.substring(0, columns.length() - 2);
        }
        // Parameter conditions come first and the field filter conditions are appended to the same
        // string.
        String filters = this.addParameters(this.report, detail);
        filters = this.addFilters(filters);
        // Removes the last four characters, "AND ", so "X = 'a' AND " becomes "X = 'a' " before it
        // is placed after WHERE.
        if (filters.length() > 4) {
            filters = filters.substring(0, filters.length() - 4);
        }
        if (this.dummy) {
            this.query = text;
        } else {
            // Without conditions the statement has no WHERE clause.
            this.query = "SELECT " + columns + " FROM " + this.table;
            if (filters.compareTo("") != 0) {
                this.query = this.query + " WHERE " + filters;
            }
        }
    }

    /**
     * Agrega los diferentes filtros definidos para el reporte a la sentencia
     * SQL.
     *
     * @param filters Datos adicionales
     * @return Diferentes filtros definidos
     * @throws Exception Cualquier error que ocurra en el sistema
     */
    private String addFilters(String filters) throws Exception {
        // The session is opened only to read the database dialect for date conditions.
        Session session = HbSession.getInstance().openSession();
        if (!this.filterParameters.isEmpty()) {
            Set<String> keys = this.filterParameters.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = (String) BeanManager.convertObject(this.filterParameters.get(key),
                                                                  String.class);
                // The limit of 3 keeps any hyphens after the second one inside the filter value,
                // so "T-=-A-B" splits into "T", "=" and "A-B".
                String[] values = value.split("-", 3);
                // Text values are quoted, numeric values ("N") are inserted as written, and dates
                // ("F") depend on the dialect; any other type adds no condition.
                if (values[0].compareTo("T") == 0) {
                    filters += key + " " + values[1] + " '" + values[2] +
                               AND;
                } else {
                    if (values[0].compareTo("N") == 0) {
                        filters += key + " " + values[1] + " " + values[2] +
                                   " AND ";
                    } else {
                        if (values[0].compareTo("F") == 0) {
                            SessionFactoryImplementor sessionFactory =
                                    (SessionFactoryImplementor) session.getSessionFactory();
                            // An Oracle dialect is detected by the prefix of its simple class
                            // name, and the value is wrapped in to_date with the pattern
                            // yyyy-mm-dd; other dialects receive a quoted string.
                            if (sessionFactory.getDialect().getClass().getSimpleName().startsWith("Oracle")) {
                                filters += key + " " + values[1] +
                                           " to_date('" + values[2] +
                                           "', 'yyyy-mm-dd') AND ";
                            } else {
                                filters += key + " " + values[1] + " '" +
                                           values[2] + AND;
                            }
                        }
                    }
                }
            }
        }
        session.close();
        return filters;
    }

    /**
     * Agrega los parámetros para el reporte a la sentencia.
     *
     * @param report Reporte de datos
     * @param detail Datos adicionales
     * @return Cadena con la estructura definida de los parámetros
     * @throws Exception Cualquier error que ocurra en el sistema
     */
    private String addParameters(String report, Detail detail) throws Exception {
        Session session = HbSession.getInstance().openSession();
        String filters = "";
        // The TREPPARAMETROS table in the request carries the values the user entered, matched to
        // each defined parameter through its CCAMPO field.
        Table table = detail.findTableByName("TREPPARAMETROS");
        List<Trepparameters> parameters = this.getParameters(report);
        Iterable<Record> registrosParametros = table.getRecords();

        if (parameters != null) {
            for (Trepparameters trepparameters : parameters) {
                String value = "";
                String campoParametro = trepparameters.getPk().getCcampo();
                // The first record whose CCAMPO equals the parameter field supplies the value;
                // with no match the value stays empty.
                for (Record record : registrosParametros) {
                    String campo = record.findFieldByName("CCAMPO").getStringValue();
                    if (campo.compareTo(campoParametro) == 0) {
                        value = record.findFieldByName("VALORSUGERIDO").getStringValue();
                        // Drops the last three characters of VALORSUGERIDO, for example "ABC123"
                        // becomes "ABC"; Math.max keeps the end index at 0 or above, so "ab"
                        // becomes "".
                        value = value.substring(0, Math.max(0, value.length() - 3));
                        break;
                    }
                }
                // Escapa las comillas simples del valor ingresado
                value = value.replace("'", "''");
                // A text value containing % becomes a LIKE condition, for example "AB%" gives
                // "CAMPO LIKE 'AB%' AND "; otherwise it is an equality.
                if (trepparameters.getTipocampo().compareTo("T") == 0) {
                    int index = value.indexOf('%');
                    if (index == -1) {
                        filters += trepparameters.getPk().getCcampo() +
                                   " = '" + value + AND;
                    } else {
                        filters += trepparameters.getPk().getCcampo() +
                                   " LIKE '" + value + AND;
                    }
                } else {
                    if (trepparameters.getTipocampo().compareTo("N") == 0) {
                        // The trimmed value is parsed as a BigDecimal and printed without an
                        // exponent, so "1E+3" becomes "1000"; an empty or non-numeric value throws
                        // NumberFormatException, which ends this structure in generateReportOut.
                        String number = new BigDecimal(value.trim()).toPlainString();
                        filters += trepparameters.getPk().getCcampo() +
                                   " = " + number + " AND ";
                    } else {
                        if (trepparameters.getTipocampo().compareTo("F") == 0) {
                            SessionFactoryImplementor sessionFactory =
                                    (SessionFactoryImplementor) session.getSessionFactory();
                            // Date parameters follow the same dialect rule as the field filters in
                            // addFilters.
                            if (sessionFactory.getDialect().getClass().getSimpleName().startsWith("Oracle")) {
                                filters += trepparameters.getPk().getCcampo() +
                                           " = to_date('" + value +
                                           "', 'yyyy-mm-dd') AND ";
                            } else {
                                filters += trepparameters.getPk().getCcampo() +
                                           " = '" + value + AND;
                            }
                        }
                    }
                }
            }
        }
        session.close();
        return filters;
    }

    /**
     * Genera los registros de salida con los datos obtenidos del reporte.
     *
     * @param detail Información adicional
     * @throws Exception Cualquier error que ocurra en el sistema
     */
    @SuppressWarnings("deprecation")
    public void generateReportOut(Detail detail) throws Exception {
        String user = detail.getUser();
        // The REPORTE field of the request holds the report code that every query and output key
        // uses.
        this.report = (String) detail.findFieldByName("REPORTE").getValue();
        ScrollableResults rSet = null;
        // One counter serves all structures, so each stored row gets a distinct number for this
        // report and user.
        Long rowNumber = 0L;
        List<String> structures = this.getStructureReports();
        // With no structures the call fails with REP012 before any earlier output is deleted.
        if (structures.isEmpty()) {
            throw new TorravioException("REP012",
                                       "NO SE HA DEFINIDO LAS ESTRUCTURAS PARA EL REPORTE {0}",
                                       new Object[] { this.report });
        }
        // Removes the user's previous rows and leaves a new transaction open for the rows saved
        // below.
        this.deleteOldData(user);
        for (int i = 0; i < structures.size(); i++) {
            // Errors are caught per structure, logged, and the loop continues with the next
            // structure.
            try {
                this.structure = structures.get(i);
                this.loadQuery(detail);
                // The label row is numbered before the data rows, so it comes first for the
                // structure.
                if (!this.labels.isEmpty()) {
                    rowNumber++;
                    this.concatLabels(rowNumber, user);
                }
                // A dummy structure stores a single row whose text is the literal text built in
                // loadQuery.
                if (this.dummy) {
                    rowNumber++;
                    TrepoutreportKey key = new TrepoutreportKey(this.report,
                            user, rowNumber);
                    Trepoutreport trepoutreport = new Trepoutreport(key);
                    trepoutreport.setCestructura(this.structure);
                    trepoutreport.setTexto(this.query);
                    Helper.save(trepoutreport);
                } else {

                    // Runs the native SELECT on Helper's session and reads the results one row at
                    // a time through a scrollable cursor.
                    SQLQuery sql = Helper.getSession().createSQLQuery(this.query);
                    rSet = sql.scroll();
                    while (rSet.next()) {
                        rowNumber++;
                        TrepoutreportKey detailKey = new TrepoutreportKey(this.report,
                                user, rowNumber);
                        Trepoutreport detailReport = new Trepoutreport(
                                detailKey);
                        detailReport.setCestructura(this.structure);
                        String text = "";

                        for (int j = 0; j < this.count; j++) {
                            Object objeto = rSet.get(j);
                            // A null column becomes an empty string, which is then padded to the
                            // column length.
                            objeto = objeto == null ? "" : objeto;
                            String data = (String) BeanManager.convertObject(objeto,
                                    String.class);
                            Integer length = this.fieldLengths.get(j);
                            // A value longer than its column is cut to the length whatever its
                            // type; the decimal trimming below applies only to values that already
                            // fit.
                            if (data.length() > length) {
                                data = data.substring(0, length);
                            } else {
                                // Numbers keep at most two digits after the last dot and are
                                // right-aligned, so "12.3456" with length 8 becomes "12.34" and
                                // then "   12.34".
                                if (this.fieldTypes.get(j).compareTo("N") == 0) {
                                    data = data.indexOf('.') < 0 ? data : data.substring(
                                            0, Math.min(data.length(), data.lastIndexOf('.') + 3));
                                    while (data.length() < length) {
                                        data = " " + data;
                                    }
                                } else {
                                    // Non-numeric values are left-aligned and padded with trailing
                                    // spaces.
                                    while (data.length() < length) {
                                        data += " ";
                                    }
                                }
                            }
                            // Every column, the last one included, is followed by a tab.
                            text += data + '\t';
                        }
                        detailReport.setTexto(text);
                        Helper.save(detailReport);
                    }

                }
                // Commits this structure's rows and opens a transaction for the next structure.
                Helper.commitTransaction();
                Helper.beginTransaction();
            } catch (Exception e) {
                TorravioLogger.getLogger().error(e.getMessage());
            } finally {
                // Resets the per-structure state so the next structure starts without the previous
                // filters, column count or dummy flag.
                this.filterParameters.clear();
                this.count = 0;
                this.dummy = false;
                if (rSet != null) {
                    rSet.close();
                }
            }
        }
    }

    /**
     * Concatena los labels para los diferentes campos de la estructura.
     *
     * @param rowNumber Número de fila del registro
     * @param user Usuario
     * @throws Exception Cualquier error que ocurra en el sistema
     */
    private void concatLabels(Long rowNumber, String user) throws Exception {
        // The label row uses the same report, user and row-number key as the data rows.
        TrepoutreportKey key = new TrepoutreportKey(this.report, user, rowNumber);
        Trepoutreport trepoutreport = new Trepoutreport(key);
        trepoutreport.setCestructura(this.structure);
        String label = "";
        int index = 0;
        for (String labelText : this.labels) {
            // Label i is sized to the length of column i, by position, so it lines up with the
            // data below it.
            Integer length = this.fieldLengths.get(index);
            if (labelText.length() > length) {
                labelText = labelText.substring(0, length);
            } else {
                while (labelText.length() < length) {
                    labelText += " ";
                }
            }
            // Each label is followed by a tab, matching the layout of the data rows.
            label += labelText;
            label += '\t';
            index++;
        }
        trepoutreport.setTexto(label);
        Helper.save(trepoutreport);
    }

    /**
     * Elimina la información de salida generada anteriormente.
     *
     * @param user Usuario
     * @throws Exception Cualquier error que ocurra en el sistema
     */
    private void deleteOldData(String user) throws Exception {
        // The delete runs and commits in its own transaction, then a new one is opened so the
        // caller has an active transaction.
        Helper.beginTransaction();
        SQLQuery query = Helper.createSQLQuery(SQL_DELETEDATA);
        query.setString("user", user);
        query.executeUpdate();
        Helper.commitTransaction();
        Helper.beginTransaction();
    }

    /**
     * Obtiene las estructuras definidas para el reporte.
     *
     * @return Lista con los códigos de las estructuras
     * @throws Exception Cualquier error que ocurra en el sistema
     */
    private List<String> getStructureReports() throws Exception {
        // Returns the structure codes of the current definition of the report, in their configured
        // order.
        UtilHB utilHB = new UtilHB();
        utilHB.setSentence(HQL_STRUCTURE);
        utilHB.setString("report", this.report);
        utilHB.setTimestamp("fhasta",
                            ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        return utilHB.getList();
    }
}
