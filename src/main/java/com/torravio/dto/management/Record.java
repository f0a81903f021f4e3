package com.torravio.dto.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Registro: lista ordenada de campos
 */
public class Record implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion order is kept and names may repeat; lookups take the first match.
     */
    private final List<Field> fields = new ArrayList<Field>();

    public void addField(Field pField) {
        this.fields.add(pField);
    }

    public List<Field> getFields() {
        // The live list, not a copy: changes made through it change the record.
        return this.fields;
    }

    /**
     * The first field of that name, or null when there is none.
     */
    public Field findFieldByName(String pName) {
        for (Field field : this.fields) {
            // Case-sensitive comparison; a field with a null name makes this throw.
            if (field.getName().equals(pName)) {
                return field;
            }
        }
        return null;
    }

    public Object getValue(String pName) {
        Field field = this.findFieldByName(pName);
        // Null both when the field is missing and when its value is null.
        return field == null ? null : field.getValue();
    }
}
