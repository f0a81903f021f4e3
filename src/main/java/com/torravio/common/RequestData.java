package com.torravio.common;

import com.torravio.dto.management.Detail;

/**
 * La peticion que atiende el hilo actual
 */
public final class RequestData {

    /**
     * Both values are per thread and are never removed here; a reused thread keeps them until they
     * are set again.
     */
    private static final ThreadLocal<Detail> SESSION = new ThreadLocal<Detail>();

    private static final ThreadLocal<Detail> ORIGIN = new ThreadLocal<Detail>();

    private RequestData() {
    }

    public static void setSession(Detail pDetail) {
        SESSION.set(pDetail);
    }

    public static void setOrigin(Detail pDetail) {
        ORIGIN.set(pDetail);
    }

    /**
     * The request of this thread's session, or else the one it started from.
     */
    public static Detail getDetail() {
        Detail detail = SESSION.get();
        // SESSION wins when both are set; null when neither is.
        return detail != null ? detail : ORIGIN.get();
    }
}
