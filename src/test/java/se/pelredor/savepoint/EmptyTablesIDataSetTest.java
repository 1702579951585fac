/*
 * Checks that EmptyTablesIDataSet, wrapped around a flat XML data set, reports the same table
 * names and CUSTOMER column metadata while every table it hands out holds no rows. Each way of
 * reaching a table (by name, getTables, the forward iterator and the reverse iterator) passes
 * through emptyTableName, which checks emptiness and returns the name, so one list records both
 * emptiness and order of access.
 */
package se.pelredor.savepoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.ITableIterator;
import org.dbunit.dataset.RowOutOfBoundsException;
import org.dbunit.dataset.xml.FlatXmlDataSetBuilder;
import org.junit.Test;

public class EmptyTablesIDataSetTest {

    @Test
    public void keepsTablesAndColumnsButNoRows() throws Exception {
        IDataSet rows = new FlatXmlDataSetBuilder().build(new StringReader(
                "<dataset><CUSTOMER ID=\"1\" NAME=\"Alice\"/><ACCOUNT ID=\"10\" CUSTOMER_ID=\"1\"/></dataset>"));
        IDataSet empty = new EmptyTablesIDataSet(rows);
        assertArrayEquals(rows.getTableNames(), empty.getTableNames());
        assertArrayEquals(rows.getTableMetaData("CUSTOMER").getColumns(),
                empty.getTable("CUSTOMER").getTableMetaData().getColumns());

        List<String> seen = new ArrayList<String>();
        seen.add(emptyTableName(empty.getTable("ACCOUNT")));
        for (ITable table : empty.getTables()) {
            seen.add(emptyTableName(table));
        }
        for (ITableIterator iterator = empty.iterator(); iterator.next(); ) {
            seen.add(emptyTableName(iterator.getTable()));
        }
        for (ITableIterator iterator = empty.reverseIterator(); iterator.next(); ) {
            seen.add(emptyTableName(iterator.getTable()));
        }
        // Tracing the expectation: ACCOUNT by name, then CUSTOMER, ACCOUNT in document order from
        // getTables and again from iterator, then ACCOUNT, CUSTOMER from reverseIterator.
        assertEquals(List.of("ACCOUNT", "CUSTOMER", "ACCOUNT", "CUSTOMER", "ACCOUNT", "ACCOUNT", "CUSTOMER"), seen);
    }

    private static String emptyTableName(ITable table) throws Exception {
        assertEquals(0, table.getRowCount());
        try {
            // Row 0 is the first row, so any row at all would answer here; only
            // RowOutOfBoundsException proves the table is empty.
            table.getValue(0, "ID");
            fail("a row was read");
        } catch (RowOutOfBoundsException expected) {
            // no row
        }
        return table.getTableMetaData().getTableName();
    }
}
