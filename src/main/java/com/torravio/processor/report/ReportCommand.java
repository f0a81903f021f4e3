package com.torravio.processor.report;

import com.torravio.dto.management.Detail;
import com.torravio.processor.AbstractCommand;

/**
 * Esta clase genera los reportes en PDF (Pre y Post Reporte)
 * 
 *
 */
public abstract class ReportCommand extends AbstractCommand
{


    /**
     * The _PRE_REPORT flag picks exactly one phase per call, so a processor must invoke this once
     * with the flag on and once with it off to get both. A missing field is created, so it reads
     * as false and the call runs postReport.
     */
    public Detail executeCommand(Detail pDetail) throws Exception
    {

        //Pre Reporte
        if (pDetail.findFieldByNameCreate("_PRE_REPORT").getBooleanValue())
        {
            pDetail = preReport(pDetail);
        }
        else
        {
            //Post Reporte
            pDetail = postReport(pDetail);
        }

        return pDetail;
    }

    
    /**
     * Genera un pre-reporte en PDF
     * @param pDetail
     * @return
     * @throws Exception
     */
    public abstract Detail preReport(Detail pDetail) throws Exception;

    
    /**
     * Genera un post-reporte en PDF
     * @param pDetail
     * @return
     * @throws Exception
     */
    public abstract Detail postReport(Detail pDetail) throws Exception;

}
