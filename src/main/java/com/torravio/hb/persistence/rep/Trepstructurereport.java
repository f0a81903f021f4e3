/*
 * Entity linking a report to one of its structures; orden sets the position in which that
 * structure's lines are output.
 */
package com.torravio.hb.persistence.rep;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * Estructuras de un reporte, en orden
 */
@Entity
public class Trepstructurereport implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private TrepstructurereportKey pk;

    private Integer orden;
}
