/*
 * Reprints a stored transaction receipt with a duplicate banner that shows the reprint date.
 * setReprints reads the receipt message id and sequence from the request detail, loads the stored
 * movement, and puts the banner just after the first occurrence of the message id in the stored
 * text. It then sends the result to the validation printer of the request's terminal. The stored
 * printer type selects the tab-indented banner and chooses between slip and receipt printing.
 */
package com.torravio.reports.receipt;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.print.Print;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.hb.persistence.gene.Terminal;
import com.torravio.hb.persistence.gene.TerminalKey;
import com.torravio.hb.persistence.trans.Treceivedmovement;
import com.torravio.hb.persistence.trans.TreceivedmovementKey;

import java.sql.Date;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 *
 *
 * Clase para la  reimpresion de mensajes
 *
 */
public class Reprints {

	
	 /**
	  * Request detail that supplies the receipt fields, the language and the terminal code.
	  */
	 private Detail detail;

	 /**
	  * Constructor
	  * @param pDetail
	  * @throws Exception
	  */
	    public Reprints(Detail pDetail) throws Exception {
	        this.detail = pDetail;
	    }
	
	    /**
	     * Set Reprints
	     * @throws Exception
	     */
	    public void	setReprints()throws Exception{
	    	
	    	// Dates print as day, abbreviated month name and four-digit year in the detail's
	    	// language.
	    	Format formatter_date = new SimpleDateFormat("dd-MMM-yyyy",
                    new Locale(this.detail.getLanguage()));
	    	// The reprint date comes from the database, not the local clock.
	    	Date systemdate = ApplicationDates.getDBDate();
	    	String fechaReimpresion = formatter_date.format(systemdate);
	    	Field fieldMensaje =detail.findFieldByName("MENSAJERECIBO");
	    	Field fieldSmensaje =detail.findFieldByName("SMENSAJERECIBO");
	    	// Both receipt fields are required; each missing one raises DVI099 with its own label.
	    	if (fieldMensaje ==null)
	    		throw new TorravioException("DVI099", "DATO REQUERIDO PARA VALIDACION O CONSULTA NO RECIBIDO: {0}",
	    				new Object[] { "MENSAJE DEL RECIBO" });
	    	
	    	 String mensajeRecibo = (String)fieldMensaje.getValue();
	    	 if (fieldSmensaje == null) 
				throw new TorravioException("DVI099", "DATO REQUERIDO PARA VALIDACION O CONSULTA NO RECIBIDO: {0}",
						 new Object[] { "SECUENCIA DEL RECIBO" }); 
	         Boolean reprint  = false;
	         // The sequence is converted to Integer because the movement key takes it in that
	         // type.
	         Integer smensajeRecibo  = (Integer)BeanManager.convertObject(fieldSmensaje.getValue(),Integer.class);
	         String mensajeReimp =" \n _______________________________________\n"+
	         				"f(11)D   U   P   L   I   C   A   D   O \n" + 
	         				" FECHA REIMPRESION:       "+fechaReimpresion+"\n"+
	         				" _______________________________________f(7)\n" ;
	         TreceivedmovementKey treceivedmovementKey = new TreceivedmovementKey( mensajeRecibo, smensajeRecibo);
	         // The stored movement is found by message id and sequence; it holds the original
	         // text, copies and printer type.
	         Treceivedmovement treceivedmovement = Helper.getSession().get(Treceivedmovement.class,treceivedmovementKey);
	         String recibo = treceivedmovement.getRecibo();
	         int tamanioMensaje = mensajeRecibo.length();
	         // nBusqueda points just past the first occurrence of the message id in the stored
	         // text, which is where the banner is inserted. Example: id "AB" found at index 10
	         // gives 12.
	         int nBusqueda=recibo.indexOf(mensajeRecibo);
	         nBusqueda=nBusqueda+tamanioMensaje;
	         
	         
	         // Slip printing ("S") uses the same banner indented by three tabs.
	         if (treceivedmovement.getTipoimpresora().compareTo("S") == 0 ) {
	        	 mensajeReimp = " \n\t\t\t _______________________________________\n"+
		         				"\t\t\tf(11)D   U   P   L   I   C   A   D   O \n" + 
		         				"\t\t\t FECHA REIMPRESION:       "+fechaReimpresion+"\n"+
		         				"\t\t\t _______________________________________f(7)\n" ;
	        	 
	         }
	      
	         
	         if (reprint)
	         {  
	        	 mensajeReimp = " \n\t\t\t\t\t\t _______________________________________\n"+
     				"\t\t\t\t\t\tf(11)      D   U   P   L   I   C   A   D   O \n" + 
     				"\t\t\t\t\t\t FECHA REIMPRESION:       "+fechaReimpresion+"\n"+
     				"\t\t\t\t\t\t _______________________________________f(7)"+recibo ;
	         }
	         else
	         { 
	        	// The text is split around the insertion point, and the character at nBusqueda is
	        	// not copied. If the id is not found in the receipt, the index moves off its
	        	// intended position.
	        	mensajeReimp = recibo.substring(0,nBusqueda) + mensajeReimp  + recibo.substring(Math.min(nBusqueda+1, recibo.length()) ,recibo.length());
	         } 
	       
	         // The number of copies from the original print is reused.
	         int copies = treceivedmovement.getCopias();
	         String type = treceivedmovement.getTipoimpresora();
	         TerminalKey k = new TerminalKey(detail.getTerminal(), ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
	         Terminal ter = Helper.getSession().get(Terminal.class, k);
	         
	         // The validation printer is always used, whatever the stored printer type.
	         String  nombreImp = ter == null ? null : ter.getCimpresora_validacion();
	         
	         if ("".equals(nombreImp) || nombreImp == null)
	         {	
	        	// No terminal row, or a terminal without a validation printer, raises REP008
	        	// before anything prints.
	        	throw new TorravioException("REP008", "LA TERMINAL {0} NO ESTA ASOCIADA A UNA IMPRESORA", new Object[] { detail.getTerminal() });
	        	 
	         }
	         if(mensajeReimp!=null)
	         {
	        	
	        	 Print p = new Print(nombreImp);
	        	 
	        	 // "S" prints as a slip; every other stored type prints as a receipt.
	        	 if (type.compareTo("S") == 0 )
	        		 p.printSlip(mensajeReimp, copies);
	        	 else
	        		 p.printReceipt(mensajeReimp, copies);
	         }
	    	
			
	    }
	
}
