/*
 * Named table with an alias and an ordered list of records, which are added and read by position.
 */
package com.torravio.dto.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Tabla de una peticion: nombre, alias y registros
 */
public class Table implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String alias;

    private final List<Record> records = new ArrayList<Record>();

    public Table(String pName, String pAlias) {
        this.name = pName;
        this.alias = pAlias;
    }

    public String getName() {
        return this.name;
    }

    public void addRecord(Record pRecord) {
        this.records.add(pRecord);
    }

    public List<Record> getRecords() {
        // The live list is returned, so changes to it change the table.
        return this.records;
    }

    public int getRecordCount() {
        return this.records.size();
    }

    public Record findRecordByNumber(int pNumber) {
        // The index is zero-based. When getRecordCount is 3, only 0 to 2 are valid, and any other
        // index throws IndexOutOfBoundsException.
        return this.records.get(pNumber);
    }
}
