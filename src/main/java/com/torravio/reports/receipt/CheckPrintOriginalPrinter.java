/*
 * Check printer whose getFormat returns the data unchanged; print only delegates to CheckPrint,
 * and the save flag is off.
 */
package com.torravio.reports.receipt;

import com.torravio.dto.management.Detail;

/**
 * Imprime el Cheque sin convertir textos.
 */
public class CheckPrintOriginalPrinter extends CheckPrint{

  public CheckPrintOriginalPrinter(Detail pDetail) throws Exception{
    super(pDetail);
    this.save = false;
  }
	
  @Override
  public void print() throws Exception {
    super.print();
  }
	
	@Override
	public String getFormat(String pData) {
		return pData;
	}
	
}
