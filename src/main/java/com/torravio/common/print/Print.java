package com.torravio.common.print;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Impresion en la impresora de un terminal: el nombre de la impresora es el dispositivo o archivo
 * por el que se llega a ella, y el texto se escribe alli.
 */
public class Print {

    private final String printer;

    public Print(String pPrinter) {
        this.printer = pPrinter;
    }

    /**
     * Each copy ends with a new line.
     */
    public void printReceipt(String pText, int pCopies) throws IOException {
        this.write(pText + "\n", pCopies);
    }

    /**
     * Each copy ends with a form feed, which ejects the slip.
     */
    public void printSlip(String pText, int pCopies) throws IOException {
        this.write(pText + "\f", pCopies);
    }

    private void write(String pText, int pCopies) throws IOException {
        // The printer is reopened in append mode on each call, so a file target grows rather than
        // being replaced. The bytes are UTF-8.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(this.printer, true), StandardCharsets.UTF_8)) {
            // Copies are written back to back through one open. Zero or negative copies write
            // nothing, but the target is still opened and created if absent.
            for (int i = 0; i < pCopies; i++) {
                out.write(pText);
            }
        }
    }
}
