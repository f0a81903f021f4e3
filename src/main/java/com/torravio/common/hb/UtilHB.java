package com.torravio.common.hb;

import com.torravio.common.Helper;

import java.util.Date;
import java.util.List;

import org.hibernate.query.Query;

/**
 * Consulta HQL sobre la sesion del hilo actual
 */
public class UtilHB {

    /**
     * Set by setSentence; with the default constructor it stays null until then, and every other
     * method needs it.
     */
    private Query<?> query;

    public UtilHB() {
    }

    public UtilHB(String pHql) {
        this.setSentence(pHql);
    }

    public void setSentence(String pHql) {
        // Bound to this thread's current session, so use the object on that thread and before the
        // session closes.
        this.query = Helper.getSession().createQuery(pHql);
    }

    public void setString(String pName, String pValue) {
        this.query.setParameter(pName, pValue);
    }

    public void setInteger(String pName, Integer pValue) {
        this.query.setParameter(pName, pValue);
    }

    public void setTimestamp(String pName, Date pValue) {
        this.query.setParameter(pName, pValue);
    }

    /**
     * The first result, or null when there is none.
     */
    public Object getObject() {
        // setMaxResults stays on the query, so a later getList on the same object returns at most
        // one row.
        List<?> list = this.query.setMaxResults(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("rawtypes")
    public List getList() {
        // Cacheable by default; results come from the cache only when the query cache is enabled
        // in the Hibernate configuration.
        return this.getList(true);
    }

    /**
     * @param pCacheable whether the results may come from, and go to, the query cache
     */
    @SuppressWarnings("rawtypes")
    public List getList(boolean pCacheable) {
        return this.query.setCacheable(pCacheable).list();
    }
}
