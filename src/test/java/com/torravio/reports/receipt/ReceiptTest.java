/*
 * Exercises receipt, check and reprint printing, with each printer being a plain file under root
 * so that printed text can be read back. The setup gives terminal T1 three printer files and T2
 * blank ones, defines per transaction formats with sequence, active flag, design, printer type and
 * copies, and stores the RECIBO, RECIBO2 and CHEQUE designs with Spanish amounts in words. Output
 * can arrive after print returns, so checks wait for files or stored rows before reading them.
 */
package com.torravio.reports.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torravio.ReportsTestBase;
import com.torravio.common.ConvertNumberToLetter;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.LetterProperties;
import com.torravio.dto.financial.ItemRequest;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

public class ReceiptTest extends ReportsTestBase {

    private File validation;

    @Before
    public void printers() throws Exception {
        this.validation = new File(this.root + "validacion.txt");
        for (String table : new String[] { "Terminal", "Timpressionstransaction", "Treceivedmovement", "Taccount" }) {
            sql("DELETE FROM " + table);
        }
        // T1's printer columns get the documents, reports and validation files in that order,
        // while T2 has all three blank.
        sql("INSERT INTO Terminal VALUES (?, TIMESTAMP '2999-12-31 00:00:00', ?, ?, ?)", "T1", this.root + "documentos.txt",
                this.root + "reportes.txt", this.validation.getPath());
        sql("INSERT INTO Terminal VALUES ('T2', TIMESTAMP '2999-12-31 00:00:00', '', '', '')");
        // Each row gives transaction, sequence, active flag, design, printer type and copies: 3001
        // prints RECIBO twice on V plus RECIBO2 on D and R with sequence 4 inactive, and 3003
        // names FALTA, a design never stored.
        Object[][] formats = { { "3001", 1, "1", "RECIBO", "V", 2 }, { "3001", 2, "1", "RECIBO2", "D", 1 },
                { "3001", 3, "1", "RECIBO2", "R", 1 }, { "3001", 4, "0", "RECIBO2", "R", 1 },
                { "3002", 1, "1", "CHEQUE", "S", 1 }, { "3003", 1, "1", "RECIBO", "V", 1 }, { "3003", 2, "1", "FALTA", "D", 1 },
                { "3003", 3, "1", "RECIBO", "R", 1 } };
        for (Object[] format : formats) {
            sql("INSERT INTO Timpressionstransaction (csubsistema, ctransaccion, versiontransaccion, cpersona_compania,"
                    + " stransaccionimpresion, activo, recibo, tipoimpresora, copias) VALUES ('04', ?, '01', 1, ?, ?, ?, ?, ?)",
                    format);
        }
        sql("INSERT INTO Taccount VALUES ('A03', 1, TIMESTAMP '2999-12-31 00:00:00', '03')");
        sql("INSERT INTO Taccount VALUES ('A04', 1, TIMESTAMP '2999-12-31 00:00:00', '04')");
        for (String name : new String[] { "RECIBO", "RECIBO2", "CHEQUE" }) {
            storeDesign(name, 1, "ES", "receipt");
        }
        LetterProperties.getConfig().setProperty("localNumberToLetter", "ES");
    }

    /**
     * Builds a transaction 3002 request on T1 whose amount is pValue, with R_VALORLETRAS left
     * blank for the check code to fill.
     */
    private static Detail check(String pValue) {
        return detailAt("T1", "3002", "R_CUENTABANCO", "1001", "R_valor", pValue, "R_VALORLETRAS", "", "BENEFICIARIO",
                "Ana", "R_nombre", "", "NAME", "");
    }

    /**
     * Waits until the file has content, then pauses 200 ms so that writes still under way finish
     * before it is read.
     */
    private String printed(File pPrinter) throws Exception {
        waitFor(() -> pPrinter.length() > 0);
        Thread.sleep(200);
        return read(pPrinter);
    }

    /**
     * Passes only when pCall throws a TorravioException with code pCode.
     */
    private static void assertRefused(String pCode, Callable<?> pCall) throws Exception {
        try {
            pCall.call();
            fail(pCode);
        } catch (TorravioException e) {
            assertEquals(pCode, e.getCode());
        }
    }

    /**
     * Returns the movement rows stored for pMessage in sequence order as the sql helper renders
     * them; tests split on ";" to count rows.
     */
    private static String stored(String pMessage) {
        return sql("SELECT srecibomovimiento, tipoimpresora, copias, recibo FROM Treceivedmovement"
                + " WHERE numeromensaje = ? ORDER BY 1", pMessage);
    }

    @Test
    public void receiptPrintsEachActiveFormatOnThePrinterOfItsType() throws Exception {
        Detail detail = detailAt("T1", "3001");
        detail.addItem(new ItemRequest("A03"));
        detail.addItem(new ItemRequest("A04"));
        new Receipt(detail).print();
        // Validation (type V) gets two copies, documents (D) and reports (R) one each, and the
        // inactive sequence 4 prints nothing.
        assertEquals("CUENTA A04\nnull null\nCUENTA A04\nnull null\n", printed(this.validation));
        assertEquals("CUENTA A04\nnull null\n", printed(new File(this.root + "documentos.txt")));
        assertEquals("CUENTA A04\nnull null\n", printed(new File(this.root + "reportes.txt")));
        // Three active formats give three stored rows, and the V row keeps its type, copies and
        // printed text.
        waitFor(() -> stored("MSG1").split(";").length == 3);
        assertTrue(stored("MSG1"), stored("MSG1").contains(" V 2 CUENTA A04\nnull null;"));

        File documents = new File(this.root + "documentos.txt");
        // Naming RECIBO2 in _REPORT_ limits the print to its formats, so documents gains a second
        // receipt while validation stays at two.
        new Receipt(detailAt("T1", "3001", "_REPORT_", "RECIBO2")).print();
        waitFor(() -> read0(documents).split("CUENTA").length == 3);
        assertEquals(2, read(documents).split("CUENTA").length - 1);
        assertEquals(2, read(this.validation).split("CUENTA").length - 1);
    }

    @Test
    public void printDataThreadStoresEachReceiptWithTheNextSequenceAndPrintsSlips() throws Exception {
        Detail detail = detailAt("T1", "3001", "_REAL_MSG", "REAL1");
        File documents = new File(this.root + "documentos.txt");
        // Both threads store under the same message REAL1 and each takes the next sequence, so
        // which gets 1 depends on timing and the regex accepts either order.
        Thread[] threads = { new PrintDataThread(detail, this.validation.getPath(), "texto S\n", 2, "S"),
                new PrintDataThread(detail, documents.getPath(), "texto V\n", 2, "V") };
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertTrue(stored("REAL1"), stored("REAL1").matches("1 (S 2 texto S;2 V 2 texto V|V 2 texto V;2 S 2 texto S);"));
        // Type S ends each of its two copies with a form feed in place of the newline, while type
        // V writes the text as given.
        assertEquals("texto S\ftexto S\f", read(this.validation));
        assertEquals("texto V\ntexto V\n", read(documents));
    }

    @Test
    public void receiptWithoutFormatOrPrinterIsRefused() throws Exception {
        // An unknown transaction is refused by the constructor with REP010, and T2's blank printer
        // paths make print fail with REP008.
        assertRefused("REP010", () -> new Receipt(detailAt("T1", "9999")));
        assertRefused("REP008", () -> {
            new Receipt(detailAt("T2", "3001")).print();
            return null;
        });

        // A format that fails in both export types stops the print; the formats before it print once.
        try {
            new Receipt(detailAt("T1", "3003")).print();
            fail();
        } catch (FileNotFoundException e) {
            // No items were added, so the account line reads just CUENTA.
            assertEquals("CUENTA\nnull null\n", printed(this.validation));
        }
    }

    @Test
    public void checkPrintsTheAmountInWordsForTheBeneficiary() throws Exception {
        Detail detail = check("1,234.50");
        new CheckPrint(detail).print();
        // "1,234.50" becomes words plus the cents as a fraction of 100, written back into
        // R_VALORLETRAS before printing.
        assertEquals("MIL DOSCIENTOS TREINTA Y CUATRO CON 50/100 CTVS.", detail.findFieldByName("R_VALORLETRAS").getValue());
        assertEquals("CUENTA\nAna MIL DOSCIENTOS TREINTA Y CUATRO CON 50/100 CTVS.\f", printed(this.validation));
        // A check leaves no row in Treceivedmovement.
        assertEquals("", stored("MSG1"));

        LetterProperties.getConfig().setProperty("localNumberToLetter", "EN");
        Detail english = check("1,234.5");
        // getReportName alone fills the words; in English "1,234.5" still gives 50/100 cents.
        new CheckPrint(english).getReportName("");
        assertEquals("ONE THOUSAND TWO HUNDRED THIRTY-FOUR  50/100 CENTS.", english.findFieldByName("R_VALORLETRAS").getValue());
    }

    @Test
    public void checkPrintsOneCheckPerAccountRecord() throws Exception {
        // Each TCUENTACHEQUES record carries its own account, amount and beneficiary, and
        // print(detail) prints one check per record.
        Table table = new Table("TCUENTACHEQUES", "tcuentacheques");
        for (String name : new String[] { "Luis", "Eva" }) {
            Record record = new Record();
            record.addField(new Field("CCUENTA", "1001"));
            record.addField(new Field("VALORCHEQUE", "20"));
            record.addField(new Field("NOMBREBENEFICIARIO", name));
            table.addRecord(record);
        }
        Detail detail = check("0");
        detail.addTable(table);
        new CheckPrint(detail).print(detail);
        waitFor(() -> read0(this.validation).contains("Luis") && read0(this.validation).contains("Eva"));
        // Each check uses its record's amount, here 20, in words rather than the request's 0.
        assertTrue(read(this.validation).contains("Eva VEINTE CON 00/100 CTVS."));
    }

    /**
     * Reads a file while polling: a missing file or a failed read gives "", so waitFor keeps
     * waiting instead of throwing.
     */
    private static String read0(File pFile) {
        try {
            return pFile.exists() ? read(pFile) : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void checkOriginalPrinterPrintsTheCheckAsFilled() throws Exception {
        new CheckPrintOriginalPrinter(check("5")).print();
        assertTrue(printed(this.validation).contains("Ana CINCO CON 00/100 CTVS.\f"));
    }

    @Test
    public void reprintInsertsTheDuplicateBannerAfterTheMessageId() throws Exception {
        // The stored receipt's first line is BANCO MSGR, and the duplicate banner with today's
        // date in Spanish form goes right after it.
        sql("INSERT INTO Treceivedmovement VALUES ('MSGR', 1, 1, 'BANCO MSGR\nTOTAL 10', 'V')");
        new Reprints(detailAt("T1", "3001", "MENSAJERECIBO", "MSGR", "SMENSAJERECIBO", "1")).setReprints();
        String date = new SimpleDateFormat("dd-MMM-yyyy", new Locale("es")).format(new Date());
        assertEquals("BANCO MSGR \n _______________________________________\nf(11)D   U   P   L   I   C   A   D   O \n"
                + " FECHA REIMPRESION:       " + date + "\n _______________________________________f(7)\nTOTAL 10\n",
                read(this.validation));

        // Both MENSAJERECIBO and SMENSAJERECIBO are needed; leaving out either one gives DVI099.
        assertRefused("DVI099", () -> {
            new Reprints(detailAt("T1", "3001", "SMENSAJERECIBO", "1")).setReprints();
            return null;
        });
        assertRefused("DVI099", () -> {
            new Reprints(detailAt("T1", "3001", "MENSAJERECIBO", "MSGR")).setReprints();
            return null;
        });
    }

    @Test
    public void amountsInWordsInBothLanguages() {
        // Each number is checked in Spanish, the language set up before each test, then in
        // English; for example 21 is VEINTIUNO but 21000 is VEINTIUN MIL, and 100 is CIEN but 101
        // is CIENTO UNO.
        long[] numbers = { 7, 15, 21, 45, 100, 101, 500, 1000, 21000, 1000000, 2500310 };
        String[] spanish = { "SIETE", "QUINCE", "VEINTIUNO", "CUARENTA Y CINCO", "CIEN", "CIENTO UNO", "QUINIENTOS",
                "MIL", "VEINTIUN MIL", "UN MILLON", "DOS MILLONES QUINIENTOS MIL TRESCIENTOS DIEZ" };
        String[] english = { "SEVEN", "FIFTEEN", "TWENTY-ONE", "FORTY-FIVE", "ONE HUNDRED", "ONE HUNDRED ONE",
                "FIVE HUNDRED", "ONE THOUSAND", "TWENTY-ONE THOUSAND", "ONE MILLION",
                "TWO MILLION FIVE HUNDRED THOUSAND THREE HUNDRED TEN" };
        for (int i = 0; i < numbers.length; i++) {
            assertEquals(spanish[i], new ConvertNumberToLetter().toLetras(numbers[i]));
        }
        LetterProperties.getConfig().setProperty("localNumberToLetter", "EN");
        for (int i = 0; i < numbers.length; i++) {
            assertEquals(english[i], new ConvertNumberToLetter().toLetras(numbers[i]));
        }
    }
}
