/*
 * Compiles a JasperReports source file into a compiled report file. main takes the source path as
 * the first argument and the output path as the second, and logs any failure instead of rethrowing
 * it.
 */
package com.torravio.reports;

import com.torravio.common.logger.TorravioLogger;

import net.sf.jasperreports.engine.JasperCompileManager;

public class ReportCompile {

	public void compileFile( String jrxml, String jasper ) throws Exception{
		JasperCompileManager.compileReportToFile( jrxml, jasper);
  }	
	
	public static void main(String[] args) {
	  try{
		  String jrxml = args[0];
		  String jasper = args[1];
		  ReportCompile reportCompile = new ReportCompile();
		  reportCompile.compileFile(jrxml,jasper);
	  }catch(Exception e){
		  TorravioLogger.getLogger().error(e.getMessage(),e);
	  }
	
  }
	
}
