/*
 * A request as the host builds it. It has fixed header values, the ordered fields inherited from
 * Record, named tables, financial items and a response slot. Fields are looked up by name, and
 * findFieldByNameCreate adds a missing field. Tables are found by name. toFinancialRequest shares
 * the item list. getHeaderNode exports the header values as a standalone DOM element.
 */
package com.torravio.dto.management;

import com.torravio.dto.GeneralResponse;
import com.torravio.dto.financial.FinancialRequest;
import com.torravio.dto.financial.ItemRequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Peticion: cabecera, campos, tablas, items financieros y respuesta
 */
public class Detail extends Record {

    private static final long serialVersionUID = 1L;

    private final String user;

    private final String terminal;

    private final String subsystem;

    private final String transaction;

    private final String version;

    private final Integer company;

    private final String language;

    private final String messageId;

    /**
     * Both lists belong to this Detail and only grow: addTable and addItem append to them.
     */
    private final List<Table> tables = new ArrayList<Table>();

    private final List<ItemRequest> items = new ArrayList<ItemRequest>();

    private GeneralResponse response;

    /**
     * No value is checked, so any of them may be null; getHeaderNode leaves null values out.
     */
    public Detail(String pUser, String pTerminal, String pSubsystem, String pTransaction, String pVersion,
            Integer pCompany, String pLanguage, String pMessageId) {
        this.user = pUser;
        this.terminal = pTerminal;
        this.subsystem = pSubsystem;
        this.transaction = pTransaction;
        this.version = pVersion;
        this.company = pCompany;
        this.language = pLanguage;
        this.messageId = pMessageId;
    }

    public String getUser() {
        return this.user;
    }

    public String getTerminal() {
        return this.terminal;
    }

    public String getSubsystem() {
        return this.subsystem;
    }

    public String getTransaction() {
        return this.transaction;
    }

    public String getVersion() {
        return this.version;
    }

    public Integer getCompany() {
        return this.company;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getMessageId() {
        return this.messageId;
    }

    /**
     * The field of that name, added empty when the request has none.
     */
    public Field findFieldByNameCreate(String pName) {
        // Relies on Record returning the first field with that name, so repeated calls return the
        // same instance and add no duplicate.
        Field field = this.findFieldByName(pName);
        if (field == null) {
            field = new Field(pName);
            // The new field goes at the end of the list, after any fields that were already there.
            this.addField(field);
        }
        return field;
    }

    public void addTable(Table pTable) {
        this.tables.add(pTable);
    }

    public Table findTableByName(String pName) {
        for (Table table : this.tables) {
            // The first table with the name wins. A table whose name is null makes this throw
            // NullPointerException.
            if (table.getName().equals(pName)) {
                return table;
            }
        }
        return null;
    }

    public void addItem(ItemRequest pItem) {
        this.items.add(pItem);
    }

    public FinancialRequest toFinancialRequest() {
        // The live list is handed over, not a copy.
        return new FinancialRequest(this.items);
    }

    public GeneralResponse getResponse() {
        return this.response;
    }

    public void setResponse(GeneralResponse pResponse) {
        this.response = pResponse;
    }

    /**
     * The request's header as an element whose children hold its values, named as the
     * properties above; a value that is not set has no child.
     */
    public Node getHeaderNode() throws ParserConfigurationException {
        // Each call builds a new Document, so the element belongs to that Document. Under DOM
        // rules, a caller must import or adopt it before inserting it into another document.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element header = document.createElement("header");
        // The order of these pairs fixes the order of the children; company goes through toString,
        // so 1 becomes "1".
        Object[][] values = { { "user", this.user }, { "terminal", this.terminal },
                { "subsystem", this.subsystem }, { "transaction", this.transaction }, { "version", this.version },
                { "company", this.company }, { "language", this.language }, { "messageId", this.messageId } };
        for (Object[] value : values) {
            // Only null is skipped; an empty string still produces an empty child.
            if (value[1] != null) {
                Element child = document.createElement((String) value[0]);
                child.setTextContent(value[1].toString());
                header.appendChild(child);
            }
        }
        return header;
    }
}
