/*
 * Presents a DbUnit data set whose tables keep their names and metadata but hold no rows. Tables
 * are wrapped in an empty view whenever they are fetched by name, as an array or through either
 * iterator. Table names, metadata and case sensitivity come unchanged from the wrapped set.
 */
package se.pelredor.savepoint;

import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.ITableIterator;
import org.dbunit.dataset.ITableMetaData;
import org.dbunit.dataset.RowOutOfBoundsException;

/**
 * Wraps an IDataSet. Reports all the tables as being empty.
 */
public class EmptyTablesIDataSet implements IDataSet {

    private IDataSet dataSet;

    public EmptyTablesIDataSet(IDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public String[] getTableNames() throws DataSetException {
        return dataSet.getTableNames();
    }

    public ITableMetaData getTableMetaData(String tableName) throws DataSetException {
        return dataSet.getTableMetaData(tableName);
    }

    public ITable getTable(String tableName) throws DataSetException {
        // A new empty view is built on each call, and any lookup failure comes from the wrapped
        // set before wrapping happens.
        return new EmptyITable(dataSet.getTable(tableName));
    }

    public ITable[] getTables() throws DataSetException {
        ITable[] tables = dataSet.getTables();
        // The result keeps the wrapped set's length and order, so three tables give three empty
        // views at the same indices.
        ITable[] emptyTables = new ITable[tables.length];
        for (int i = 0; i < tables.length; i++) {
            emptyTables[i] = new EmptyITable(tables[i]);
        }
        return emptyTables;
    }

    public ITableIterator iterator() throws DataSetException {
        return new EmptyITableIterator(dataSet.iterator());
    }

    public ITableIterator reverseIterator() throws DataSetException {
        return new EmptyITableIterator(dataSet.reverseIterator());
    }

    public boolean isCaseSensitiveTableNames() {
        return dataSet.isCaseSensitiveTableNames();
    }

    /**
     * Only the wrapped table's metadata is used; its row data is never read.
     */
    private class EmptyITable implements ITable {

        private final ITable table;

        public EmptyITable(ITable table) {
            this.table = table;
        }

        public ITableMetaData getTableMetaData() {
            return table.getTableMetaData();
        }

        public int getRowCount() {
            return 0;
        }

        public Object getValue(int row, String column) throws DataSetException {
            // No row index is valid in a table with zero rows, so every call throws, even for row
            // 0.
            throw new RowOutOfBoundsException();
        }
    }

    private class EmptyITableIterator implements ITableIterator {

        private ITableIterator tableIterator;

        public EmptyITableIterator(ITableIterator tableIterator) {
            this.tableIterator = tableIterator;
        }

        public boolean next() throws DataSetException {
            // Advancing is left to the wrapped iterator, so the count and order of tables match
            // it, and only getTable swaps in the empty view.
            return tableIterator.next();
        }

        public ITableMetaData getTableMetaData() throws DataSetException {
            return tableIterator.getTableMetaData();
        }

        public ITable getTable() throws DataSetException {
            return new EmptyITable(tableIterator.getTable());
        }
    }

}
