/*
 * Prints receipt or slip data on a background thread and can first store it as a received-movement
 * record. run opens its own session and transaction. It then saves the record under the next
 * sequence number for the message while holding a class-wide lock, and sends the data to the named
 * printer. Any failure rolls back, is logged, and ends the thread without rethrowing.
 */
package com.torravio.reports.receipt;

import com.torravio.common.Helper;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.print.Print;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.hb.persistence.trans.Treceivedmovement;
import com.torravio.hb.persistence.trans.TreceivedmovementKey;

public class PrintDataThread extends Thread {

	private Detail detail;

	private String printer;

	private String data;

	private int copies;

	private String type;

	private boolean save = true;

	
	private static final String HQL_MAX_SEQUENCE = " SELECT COALESCE (MAX(tr.pk.srecibomovimiento),0) "
		+ " FROM com.torravio.hb.persistence.trans.Treceivedmovement tr WHERE tr.pk.numeromensaje= :numeroM ";
	
	
	public PrintDataThread(Detail pDetail, String pPrinter, String pData, int pCopies, String pType) {
	  this(pDetail,pPrinter,pData,pCopies,pType,true);
	}

	
	public PrintDataThread(Detail pDetail, String pPrinter, String pData, int pCopies, String pType,boolean pSave) {
		detail = pDetail;
		printer = pPrinter;
		data = pData;
		copies = pCopies;
		type = pType;
    save = pSave;
	}


	@Override
	public void run() {
		try {
			Helper.setSession(HbSession.getInstance().openSession());
			Helper.beginTransaction();

			// Null or empty data throws REP009, which the catch below rolls back and logs.
			if (data == null || data.length() <= 0) {

				throw new TorravioException("REP009", "NO EXISTEN DATOS PARA LA IMPRESION DEL RECIBO");
			} else {
				// The last character of data is removed before it is stored and printed.
				data = data.substring(0, data.length() - 1);
				
			  if(save){
			    // One thread at a time reads the last sequence, saves and commits.
			    synchronized (PrintDataThread.class) {
			      saveReceipt(data, type, copies);
			    }
			  }

				Print p = new Print(printer);
				// Type "S" prints a slip; any other type prints a receipt.
				if (type.compareTo("S") == 0) {
					p.printSlip(data, copies);
				} else{
           
						p.printReceipt(data, copies);
					
				}
			}
		} catch (Exception e) {
			Helper.rollbackTransaction();
			TorravioLogger.getLogger().error(e.getMessage());
		} finally {
			Helper.closeSession();
		}

	}

	private void saveReceipt(String pData, String pType, int pCopies) throws Exception {

		// The _REAL_MSG field, created if absent, takes precedence over the Detail's own message
		// id as the receipt key.
		String msgId = (String) this.detail.findFieldByNameCreate("_REAL_MSG")
				.getValue();
		if (msgId == null) {
			msgId = this.detail.getMessageId();
		}

		// The next sequence is max plus one, starting at 1 when no receipt exists.
		int index = getSequence(msgId);
		index++;
		// The new sequence number is also added to the Detail as the ___Secuencia field.
		Field secuencia = new Field("___Secuencia", index);
		this.detail.addField(secuencia);

		TreceivedmovementKey treceivedmovementkey = new TreceivedmovementKey(msgId, index);

		Treceivedmovement trt = new Treceivedmovement(treceivedmovementkey, pData);
		trt.setTipoimpresora(pType);
		trt.setCopias(pCopies);
		Helper.save(trt);
		Helper.commitTransaction();

	}

	/**
	 * Returns the highest stored sequence for the message, or 0 through COALESCE when the message
	 * has none.
	 */
	private Integer getSequence(String pMensaje) throws Exception {

		UtilHB utilHB = new UtilHB();
		utilHB.setSentence(HQL_MAX_SEQUENCE);
		utilHB.setString("numeroM", pMensaje);

		return (Integer) utilHB.getObject();
	}

}
