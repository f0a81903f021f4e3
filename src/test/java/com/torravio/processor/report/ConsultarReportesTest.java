/*
 * Tests the listing of one user's reports. Files are placed in a batch folder under the temporary
 * report root, and ConsultarReportes must list only that user's report files, each with its size
 * in KB and a state.
 */
package com.torravio.processor.report;

import static org.junit.Assert.assertEquals;

import com.torravio.ReportsTestBase;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ConsultarReportesTest extends ReportsTestBase {

    @Test
    public void listsTheUsersReportsInTheBatchFolderWithSizeAndState() throws Exception {
        File batch = this.folder.newFolder("batch");
        // 1536 bytes is 1.50 KB and shows as GENERADO, while the empty file shows as GENERANDO.
        // The OTRO_ file and the user's .doc file are left out of the list.
        Files.write(new File(batch, "USR_a.pdf").toPath(), new byte[1536]);
        new File(batch, "USR_b.txt").createNewFile();
        Files.write(new File(batch, "OTRO_c.pdf").toPath(), new byte[10]);
        Files.write(new File(batch, "USR_d.doc").toPath(), new byte[10]);

        Table table = new ConsultarReportes().execute(detail()).findTableByName("TCONSULTAREPORTEPARAMETROS");
        Set<Object> listed = new HashSet<Object>();
        for (Record record : table.getRecords()) {
            listed.add(record.getValue("parametro1"));
        }
        assertEquals(Set.of("USR_a.pdf Size: 1.50 KB - GENERADO", "USR_b.txt Size: 0.00 KB - GENERANDO"), listed);

        // A user with no files gets an empty table rather than an error.
        Detail nobody = new Detail("NADIE", "T1", "04", "1001", "01", 1, "ES", "MSG1");
        assertEquals(0, new ConsultarReportes().execute(nobody).findTableByName("TCONSULTAREPORTEPARAMETROS")
                .getRecordCount());
    }
}
