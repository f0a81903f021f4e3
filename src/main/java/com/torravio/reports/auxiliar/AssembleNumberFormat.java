/*
 * Builds a DecimalFormat from a spec of at least three characters: the grouping separator, then
 * the decimal separator, then the count of decimal digits as one digit.
 */
package com.torravio.reports.auxiliar;

import com.torravio.common.BeanManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class AssembleNumberFormat {

	public DecimalFormat returnNumberFormat(String format) throws Exception{
		char milSeparator = format.charAt(0) ;
		char decimalSeparator = format.charAt(1) ;
		String decimalNumber = format.substring(2,3) ;
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(decimalSeparator);
		symbols.setGroupingSeparator(milSeparator);
		String pattern = "#,##0.";
		// Example: ".,2" gives the pattern #,##0.00 with '.' grouping and ',' decimals, so 1234.5
		// prints as 1.234,50. With 0 digits the decimal separator is not shown.
		Integer decimalNumbers = (Integer) BeanManager.convertObject(decimalNumber, Integer.class);
		for(int i= 0;i<decimalNumbers;i++){
			pattern = pattern + "0" ;
		}
		DecimalFormat df = new DecimalFormat(pattern, symbols);
		df.setGroupingSize(3);
		df.setDecimalSeparatorAlwaysShown(decimalNumbers > 0);
		return df;
	}
	
}
