package com.torravio.processor.helper;

import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.hb.persistence.trans.Tcommandmanagement;
import com.torravio.processor.AbstractCommand;

import java.util.List;

/**
 * Utilidades de los procesadores
 */
public final class ProcessorHelper {

    /**
     * Created when the class loads; the helper has no mutable fields.
     */
    private static final ProcessorHelper INSTANCE = new ProcessorHelper();

    private static final String HQL_COMMANDS = "from Tcommandmanagement c where c.pk.csubsistema=:sub"
            + " and c.pk.ctransaccion=:trn and c.pk.versiontransaccion=:ver order by c.pk.orden";

    private ProcessorHelper() {
    }

    public static ProcessorHelper getInstance() {
        return INSTANCE;
    }

    /**
     * A batch request has the field BATCH set to 1.
     */
    public boolean checkBatchReport(Detail pDetail) {
        return isSet(pDetail, "BATCH");
    }

    /**
     * A business-process request has the field BPM set to 1.
     */
    public boolean verifyBPM(Detail pDetail) {
        return isSet(pDetail, "BPM");
    }

    /**
     * A missing field counts as not set, so a request without BATCH or BPM is neither kind.
     */
    private static boolean isSet(Detail pDetail, String pName) {
        Field field = pDetail.findFieldByName(pName);
        return field != null && field.getBooleanValue();
    }

    /**
     * The special commands of the request's subsystem, transaction and version, in order.
     */
    @SuppressWarnings("unchecked")
    public List<Tcommandmanagement> getTcommandmanagement(Detail pDetail) {
        // The order by orden clause fixes the order in which processSpecialCommands runs the
        // commands.
        UtilHB utilHB = new UtilHB(HQL_COMMANDS);
        utilHB.setString("sub", pDetail.getSubsystem());
        utilHB.setString("trn", pDetail.getTransaction());
        utilHB.setString("ver", pDetail.getVersion());
        return utilHB.getList();
    }

    /**
     * Creates each configured command class and runs it on the detail that the one before handed
     * back. The commands run the same way for a business-process request.
     */
    public Detail processSpecialCommands(Detail pDetail, List<Tcommandmanagement> pCommands, boolean pBpm)
            throws Exception {
        Detail detail = pDetail;
        for (Tcommandmanagement command : pCommands) {
            // The class named in comando needs a no-argument constructor reachable from here; a
            // class that is not an AbstractCommand fails the cast with ClassCastException.
            AbstractCommand instance = (AbstractCommand) Class.forName(command.getComando())
                    .getDeclaredConstructor().newInstance();
            // Any exception stops the loop, and the effects of earlier commands stay in place. An
            // empty list returns pDetail unchanged.
            detail = instance.executeCommand(detail);
        }
        return detail;
    }
}
