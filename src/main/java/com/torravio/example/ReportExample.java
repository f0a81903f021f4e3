package com.torravio.example;

import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.conectivity.HbSession;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.processor.report.ReportProcessor;

/**
 * The host's part, and no more: opens the session, builds a request of user USUARIO at terminal T1
 * (subsystem 04, transaction 1001, version 01, company 1, language ES), calls ReportProcessor and
 * prints what comes back. Arguments: NAME TYPE [FIELD=VALUE ...], e.g. SIMPLE TEXT R_TITULO=Saldos
 */
public final class ReportExample {

    private ReportExample() {
    }

    public static void main(String[] args) throws Exception {
        // The session must be on this thread before anything calls Helper.getSession.
        Helper.setSession(HbSession.getInstance().openSession());
        try {
            Detail detail = new Detail("USUARIO", "T1", "04", "1001", "01", 1, "ES", "EJEMPLO");
            // With fewer than two arguments this throws, and the finally block still closes the
            // session.
            detail.addField(new Field("NAME", args[0]));
            detail.addField(new Field("TYPE", args[1]));
            for (int i = 2; i < args.length; i++) {
                // Split at the first = only, so F=a=b gives name F and value a=b. An argument
                // without = throws ArrayIndexOutOfBoundsException.
                String[] field = args[i].split("=", 2);
                detail.addField(new Field(field[0], field[1]));
            }
            // Registered for the thread, so code that calls RequestData.getDetail sees this
            // request.
            RequestData.setSession(detail);
            Detail answer = new ReportProcessor().process(detail);
            if (answer.getResponse() != null) {
                System.out.println(answer.getResponse().getCode() + " " + answer.getResponse().getMessage());
            }
            for (Field field : answer.getFields()) {
                System.out.println(field.getName() + " = " + field.getValue());
            }
        } finally {
            // Always runs, and rolls back anything the processor left uncommitted.
            Helper.closeSession();
        }
    }
}
