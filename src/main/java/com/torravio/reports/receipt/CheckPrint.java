/*
 * Prepares and prints bank checks as receipts. For each check it looks up a format name keyed by
 * "P" plus the bank account in the receipt configuration and converts the amount to words. It
 * writes the amount, the words, the beneficiary and the format name into fields of the inherited
 * Detail, then calls the inherited print. print() does this once, from fields already in the
 * Detail. print(Detail) does it once for each record of the TCUENTACHEQUES table.
 */
package com.torravio.reports.receipt;

import com.torravio.common.ConvertNumberToLetter;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.LetterProperties;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Table;

import org.apache.commons.configuration.Configuration;

public class CheckPrint extends Receipt {
	private static final String ACCOUNT = "R_CUENTABANCO";

	private static final String VALUE = "R_valor";

	private static final String LETTER_VALUE = "R_VALORLETRAS";

	private static final String NAME = "R_nombre";

	private static final String REPORT = "_REPORT_";

	private static final String BENEFICIARY = "BENEFICIARIO";

	private static final Configuration CONFIG = PropertiesHandler.getConfig("receipt");

	public CheckPrint(Detail pDetail) throws Exception {
		super(pDetail);
		save = false;
	}

	public CheckPrint(Detail pDetail, boolean saveF) throws Exception {
		super(pDetail);
		save = saveF;
	}

	/**
	 * pName is not used. The account, amount and beneficiary come from the R_CUENTABANCO, R_valor
	 * and BENEFICIARIO fields, and a failed format lookup is rethrown as RECEIPT-1 naming the
	 * account.
	 */
	@Override
	protected String getReportName(String pName) throws Exception {
		Field cuentabanco = detail.findFieldByName(ACCOUNT);
		String scuenta = cuentabanco.getValue().toString();
		String reportName = "";
		try {
			reportName = CONFIG.getString("P" + scuenta);
		} catch (Exception e) {
			throw new TorravioException("RECEIPT-1", "FORMATO DE CHEQUE NO ENCONTRADO PARA CUENTA BANCO #"
					+ scuenta,e);
		}
		// The amount is written back into R_valor as its string form before conversion, so that
		// field holds text from here on.
		String valorLetras = detail.findFieldByName(VALUE).getValue().toString();
		detail.findFieldByName(VALUE).setValue(valorLetras);
		try {
			valorLetras = valorEnLetras(valorLetras);
		} catch (Exception e) {
			throw new TorravioException("RECEIPT-2", "NO SE PUDO TRANSFORMAR EL VALOR " + valorLetras
					+ " EN LETRAS");
		}
		detail.findFieldByName(LETTER_VALUE).setValue(valorLetras);
		String nombre = detail.findFieldByName(BENEFICIARY).getValue().toString();
		detail.findFieldByName(NAME).setValue(nombre);
		
		detail.findFieldByNameCreate(REPORT).setValue(reportName);
		
		return reportName;
	}

	/**
	 * Commas are removed, and the digits after the first '.' give the cents, padded or cut to two
	 * digits. Whole units are truncated to a long. Example under ES: "1,234.5" becomes 1234.5 with
	 * cents "50", giving the words for 1234 followed by CON 50/100 CTVS.
	 */
	private String valorEnLetras(String numero) throws Exception {

		ConvertNumberToLetter convertir = new ConvertNumberToLetter();

		String valorPalabra = "";
		String auxiliar = "";

		String[] comas = numero.split("\\,");
		for (int i = 0; i < comas.length; i++) {
			auxiliar = auxiliar + comas[i];
		}
		String[] punto = auxiliar.split("\\.");
		Double valorTotal = Double.parseDouble(auxiliar);
		String vLenguaje = LetterProperties.getConfig().getString("localNumberToLetter");
		String vCon = "";
		String vCentsname = "";

		if (vLenguaje.compareTo("ES") == 0) {
			vCentsname = "CTVS.";
			vCon = "CON";
		} else {
			vCon = "";
			vCentsname = "CENTS.";
		}

		// Sin parte decimal se toman cero centavos
		String centavos = punto.length > 1 ? (punto[1] + "00").substring(0, 2) : "00";
		valorPalabra = convertir.toLetras(valorTotal.longValue()).trim() + " " + vCon + " " + centavos + "/100 "
				+ vCentsname;
		return valorPalabra;
	}

	@Override
	public void print() throws Exception {
		
		getReportName("");
		
		super.print();
	}

	/**
	 * The table is read from the argument, but the check fields go to the inherited detail.
	 * super.print() is called directly, so print() does not rewrite them through
	 * getReportName("").
	 */
	public void print(Detail detail) throws Exception {
		Table table = detail.findTableByName("TCUENTACHEQUES");
		if (table != null && table.getRecordCount() > 0) {
			int i;
			for (i = 0; i < table.getRecordCount(); i++) {
				getReportName(table, i);
				super.print();
			}
		}
	}
	
	/**
	 * Fills the check fields from record cont, using its CCUENTA, VALORCHEQUE and
	 * NOMBREBENEFICIARIO values. Every field except NAME is created if missing; NAME must already
	 * exist in the Detail.
	 */
	protected void getReportName(Table table, int cont) throws Exception {
		String scuenta = table.findRecordByNumber(cont).getValue("CCUENTA").toString();
		String reportName = CONFIG.getString("P" + scuenta);
		String valorNum = table.findRecordByNumber(cont).getValue("VALORCHEQUE").toString();
		String beneficiario = table.findRecordByNumber(cont).getValue("NOMBREBENEFICIARIO").toString();
		String valorLetras = valorEnLetras(valorNum);
		detail.findFieldByNameCreate(NAME).setValue(beneficiario);
		detail.findFieldByNameCreate(VALUE).setValue(valorNum);
		detail.findFieldByNameCreate(LETTER_VALUE).setValue(valorLetras);
		detail.findFieldByNameCreate(REPORT).setValue(reportName);
		detail.findFieldByNameCreate(ACCOUNT).setValue(scuenta);
		detail.findFieldByNameCreate(BENEFICIARY).setValue(beneficiario);
		detail.findFieldByName("NAME").setValue(reportName);
	}
}
