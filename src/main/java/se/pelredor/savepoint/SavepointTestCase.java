package se.pelredor.savepoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dbunit.DBTestCase;
import org.dbunit.database.DatabaseSequenceFilter;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.Column;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.FilteredDataSet;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.filter.DefaultColumnFilter;
import org.dbunit.dataset.filter.ITableFilter;
import org.dbunit.dataset.xml.FlatXmlDataSet;
import org.dbunit.dataset.xml.FlatXmlDataSetBuilder;
import org.dbunit.operation.DatabaseOperation;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * <p>SavepointTestCase can be extended in order to write SavePoint integration tests.
 * A SavePoint test is executed against the database to check the final state of the
 * database. The database has to be set to some initial state in the setup method and then
 * the data base state is compared to those stored in xml files for all non excluded columns.
 *</p>
 * public class MyClassTest extends SavepointTestCase {
 *     protected void setUp() throws Exception {
 *         // setup initial state for tests here
 *     }
 *     public void testFuncOne() throws Exception {
 *         // invoke some functionality.
 *         assertSavePoint();
 *     }
 * }
 * <p/>
 * On the first run, the actual database state will be written to xml files on the
 * path: src.test.resources.savepoint.&lt;testClassName&gt;. Thus they will serve as the gold standard.
 *</p>
 *
 * One file per assertSavePoint. Columns can be excluded using the excludedColumns.xml file.
 * A column marked "N" (or left empty) is only checked for being null or not;
 * a column marked "*" means that the database state for that column will be ignored
 * (it being null or not).
 */
public class SavepointTestCase extends DBTestCase {

    private static final String INITIAL_STATE_FILE_NAME = "initialState.xml";
    private static final String EXCLUDED_COLUMNS_FILE_NAME = "excludedColumns.xml";
    private static final String SRC_TEST_RESOURCES_SAVEPOINT = "src.test.resources.savepoint.";
    private static final Logger logger = LogManager.getLogger(SavepointTestCase.class);
    private int testNo;
    private String testPath;
    private IDataSet excludedDataSet;
    private SessionFactory sessionFactory;

    protected SavepointTestCase() {
        super();
        configureJdbc();
        // Frame 1 is the subclass constructor that called super(), so the path is built from the
        // concrete test class name.
        StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
        String dirPathAndName = SRC_TEST_RESOURCES_SAVEPOINT + stackTraceElement.getClassName() + ".";
        // For example, com.foo.MyTest gives src/test/resources/savepoint/com/foo/MyTest/ with a
        // trailing separator, so file names can be appended directly.
        testPath = dirPathAndName.replace(".", File.separator);
        // Must run after configureJdbc: if the file is missing it is written from the database,
        // which needs the connection properties.
        excludedDataSet = getNewOrOldDs(EXCLUDED_COLUMNS_FILE_NAME, false);
        testNo = 1;
    }

    @Override
    protected IDataSet getDataSet() throws Exception {
        return getNewOrOldDs(INITIAL_STATE_FILE_NAME, true);
    }

    /**
     * This will push the initial state to the database.
     *
     * @throws Exception on database errors.
     */
    protected void pushInitialState() throws Exception {
        // CLEAN_INSERT first deletes all rows of the tables in the data set, then inserts the
        // file's rows.
        DatabaseOperation.CLEAN_INSERT.execute(super.getConnection(), getNewOrOldDs(INITIAL_STATE_FILE_NAME, true));
    }

    /**
     * Replaces the DBTestCase setup, so the initial state is pushed before every test method.
     */
    protected void setUp() throws Exception {
        pushInitialState();
    }

    /**
     * Closes the session factory built for this test, with its connections, then runs the
     * DBTestCase tear down.
     */
    protected void tearDown() throws Exception {
        sessionFactory.close();
        super.tearDown();
    }


    /**
     * This method will read in all tables from the database and compare them
     * with previous (saved as xml files) states. Columns marked in the excluded
     * columns file are left out of the value comparison.
     * <p/>
     * The first time you run an assert for a test with a specific name nr e.g. testLogin2
     * this file will be created.
     *
     * @throws Exception If current state differ, DbUnit errors, table structure
     *                   has changed or if any of the mandatory null columns has a value.
     */
    protected void assertSavePoint() throws Exception {
        // Each call in the same test gets the next four-digit suffix, for example
        // sp_testLogin_0001.xml and then sp_testLogin_0002.xml.
        assertSavePoint(prependZeros(testNo++));
    }

    /**
     * This method will read in all tables from the database and compare them
     * with previous (saved as xml files) states. Columns marked in the excluded
     * columns file are left out of the value comparison.
     * <p/>
     * The first time you run an assert for a test with a specific name nr e.g. testLogin2
     * this file will be created.
     *
     * @throws Exception If current state differ, DbUnit errors, table structure
     *                   has changed or if any of the mandatory null columns has a value.
     */
    protected void assertSavePoint(String savePointSuffix) throws Exception {
        // A missing file is created from the current database state, so the first run of an assert
        // always passes.
        String fileName = "sp_" + super.getName() + "_" + savePointSuffix + ".xml";
        IDataSet expectedDataSet = getNewOrOldDs(fileName, false);
        IDataSet actualDataSet = getConnection().createDataSet();
        for(String tableName : expectedDataSet.getTableNames()){
            ITable expectedTable = expectedDataSet.getTable(tableName);
            ITable actualTable = actualDataSet.getTable(tableName);

            Column[] allExclColumns;
            Column[] nullNotNullColumns;
            try {
              ITable excludedTable = excludedDataSet.getTable(tableName);
              allExclColumns = getExcludedColumns(excludedTable);
              nullNotNullColumns = filterNullNotNullColumns(excludedTable, allExclColumns);
            } catch (DataSetException dse) {
                // No excluded columns defined for this table!
                allExclColumns = new Column[0];
                nullNotNullColumns = new Column[0];
            }


            ITable expectedIncludedTable = DefaultColumnFilter.excludedColumnsTable(expectedTable, allExclColumns);
            Column[] expectedIncludedColumns = expectedIncludedTable.getTableMetaData().getColumns();

            ITable actualIncludedTable = DefaultColumnFilter.excludedColumnsTable(actualTable, allExclColumns);
            // Columns present in the database but not in the expected file are dropped, so only
            // columns saved in the file are compared.
            ITable actualIncludedColumns = DefaultColumnFilter.includedColumnsTable(actualIncludedTable, expectedIncludedColumns);

            try {
                // The first column of each table is taken as the row identity, so rows are matched
                // by id rather than by position.
                String idColName = getIdColumnName(actualTable);
                Map<Object, Integer> rowNoMap = getRowNoMap(expectedTable, idColName);

                // Also checks that the row counts match. This runs even when no column is marked
                // "N".
                assertNullNotNullEquals(actualTable, expectedTable, nullNotNullColumns, rowNoMap, idColName, fileName);
                compareTables(actualIncludedColumns, expectedIncludedTable, rowNoMap, idColName, fileName);

            } catch (Throwable t) {
                String errMsg = "Failing Savepoint test! File: " + fileName + "\nStackTrace: " + getStackTrace(t);
                logger.error(errMsg, t);
                throw new SavepointException(errMsg, t);
            }
        }
    }

    private Column[] getExcludedColumns(ITable excludedTable) throws DataSetException {
        Column[] columns = excludedTable.getTableMetaData().getColumns();
        List<Column> columnList = new ArrayList<Column>(columns.length);
        for (Column col : columns) {
            String name = col.getColumnName();
            // Only the first row of the excluded columns table is read. A null value there means
            // the column is compared.
            Object value = excludedTable.getValue(0, name);
            if (value != null) {
                String valStr = value.toString().trim();
                // Both "*" and "N" or blank remove the column from value comparison. Only "N" and
                // blank are checked again for null-ness.
                if (valStr.equalsIgnoreCase("N") || valStr.equals("*") || valStr.equals("")) {
                    columnList.add(col);
                }
            }
        }
        return columnList.toArray(new Column[columnList.size()]);
    }

    private String prependZeros(int no) {
        String noStr = "000" + no;
        return noStr.substring(noStr.length() - 4);
    }

    private String getIdColumnName(ITable iTable) throws DataSetException {
        return iTable.getTableMetaData().getColumns()[0].getColumnName();
    }

    private Map<Object, Integer> getRowNoMap(ITable itable, String idColName) throws DataSetException {
        int rowCount = itable.getRowCount();
        // Initial capacity derived from the row count
        Map<Object, Integer> rowNoMap = new HashMap<Object, Integer>((int) (rowCount / 0.8f));

        for (int rowNo = 0; rowNo < rowCount; rowNo++) {
            Object rowId = getColumnValue(itable, rowNo, idColName);
            if (rowId != null) {
                // Ids are keyed by their string form, so a typed database value and the same value
                // read from XML as text find the same row. Rows with a null id are not mapped.
                rowNoMap.put(rowId.toString(), rowNo);
            }
        }
        return rowNoMap;
    }

    private String getRowString(ITable table, Integer rowNo) throws DataSetException {
        StringBuilder rowSb = new StringBuilder();
        rowSb.append("<").append(table.getTableMetaData().getTableName());
        Column[] columns = table.getTableMetaData().getColumns();
        for (Column col : columns) {
            String colName = col.getColumnName();
            Object columnValue = getColumnValue(table, rowNo, colName);
            String columnValueStr = columnValue == null ? "null" : "\"" + columnValue + "\"";
            rowSb.append(" ").append(colName).append("=").append(columnValueStr);
        }
        rowSb.append(">");
        return rowSb.toString();
    }

    private Object getColumnValue(ITable table, Integer rowNo, String columnName) throws DataSetException {
        try {
            // A null row number, for example an id that is not in the expected file, yields null
            // instead of an exception.
            return rowNo == null ? null : table.getValue(rowNo, columnName);
        } catch (DataSetException t) {
            return null;
        }
    }

    private Column[] filterNullNotNullColumns(ITable exclTable, Column[] exclColumns) throws DataSetException {
        List<Column> columnList = new ArrayList<Column>();
        for (Column column : exclColumns) {
            Object value = exclTable.getValue(0, column.getColumnName());
            if (value != null && (value.toString().trim().equalsIgnoreCase("N") || value.toString().trim().equals(""))) {
                columnList.add(column);
            }
        }
        return columnList.toArray(new Column[columnList.size()]);
    }

    private IDataSet getNewOrOldDs(String dataSetFileName, boolean isInitialState) throws SavepointException {
        String pathAndFileName = testPath + dataSetFileName;
        try {
            File dataSetFile = new File(pathAndFileName);
            if (!dataSetFile.exists()) {
                // A new initial state file keeps every table but no rows, so the first run starts
                // from empty tables. Other new files get the full current contents.
                IDataSet fullDataSet = isInitialState ? new EmptyTablesIDataSet(getFullDataSet()) : getFullDataSet();
                new File(testPath).mkdirs();
                dataSetFile.createNewFile();
                FlatXmlDataSet.write(fullDataSet, new FileOutputStream(dataSetFile));
            }
            FlatXmlDataSetBuilder builder = new FlatXmlDataSetBuilder();
            // Column sensing reads columns that are missing from a table's first row. Without it,
            // flat XML takes the column list from that first row only.
            builder.setColumnSensing(true);
            return builder.build(dataSetFile);
        } catch (Throwable t) {
            throw new SavepointException("Problem using/creating file: " + pathAndFileName, t);
        }
    }

    private IDataSet getFullDataSet() throws Exception {
        IDatabaseConnection conn = getConnection();
        // Orders tables by their foreign key dependencies, so a file written from this can be
        // inserted table by table in that order.
        ITableFilter filter = new DatabaseSequenceFilter(conn);
        return new FilteredDataSet(filter, conn.createDataSet());
    }

    protected String getStackTrace(Throwable throwable) {
        Writer stackTraceWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackTraceWriter);
        throwable.printStackTrace(printWriter);
        return stackTraceWriter.toString();
    }

    private void assertNullNotNullEquals(ITable actTable, ITable expTable, Column[] nullNotNullColumns,
                                         Map<Object, Integer> rowNoMap, String idColName, String fileName) throws Exception {
        int actRowCount = actTable.getRowCount();
        int expRowCount = expTable.getRowCount();
        if (actRowCount != expRowCount) {
            String message = "Row count differs for table: " + actTable.getTableMetaData().getTableName()
                    + ", actual: " + actRowCount + ", expected: " + expRowCount;
            throw new SavepointException(message);
        }
        for (Column column : nullNotNullColumns) {
            String columnName = column.getColumnName();
            for (int actRowNo = 0; actRowNo < actRowCount; actRowNo++) {
                Object actColVal = getColumnValue(actTable, actRowNo, columnName);
                Object actRowId = getColumnValue(actTable, actRowNo, idColName);
                // The actual row's id selects the expected row. An unknown or null id compares
                // against null.
                Integer expRowNo = actRowId == null ? null : rowNoMap.get(actRowId.toString());
                Object expColVal = getColumnValue(expTable, expRowNo, columnName);
                // Fails only when exactly one side is null. The values themselves are not
                // compared.
                if ((actColVal == null) ^ (expColVal == null)) {
                    String expRowStr = getRowString(expTable, expRowNo);
                    String actRowStr = getRowString(actTable, actRowNo);
                    String message = "Null not null check failed! FileName: " + fileName + ", Column: "
                            + columnName + ", row: " + (expRowNo == null ? null : expRowNo + 1) + "\nExpected: " +
                            expRowStr + "\nActual  :   " + actRowStr;
                    throw new SavepointException(message);
                }
            }
        }
    }

    private void compareTables(ITable actTable, ITable expTable, Map<Object, Integer> rowNoMap, String idColName,
                               String fileName) throws DataSetException {
        // Rows are walked in the actual table; rowNoMap gives the matching expected row.
        int actRowCount = actTable.getRowCount();
        for (int actRowNo = 0; actRowNo < actRowCount; actRowNo++) {
            Object actRowId = getColumnValue(actTable, actRowNo, idColName);
            Integer expRowNo = actRowId == null ? null : rowNoMap.get(actRowId.toString());
            for (Column col : actTable.getTableMetaData().getColumns()) {
                String colName = col.getColumnName();
                Object actColVal = getColumnValue(actTable, actRowNo, colName);
                Object expColVal = getColumnValue(expTable, expRowNo, colName);
                if (!valueEquals(actColVal, expColVal)) {
                    String message = "Rows not equal. " +
                            "\nFileName: " + fileName +
                            "\nTable   : " + actTable.getTableMetaData().getTableName() + ", RowId: " + actRowId +
                            ", colName: " + colName + "\nActual  : " + actColVal + "\nExpected: " + expColVal;
                    throw new SavepointException(message);
                }
            }
        }
    }

    private boolean valueEquals(Object val1, Object val2) {
        // Values compare by their string form, so 5 and "5" are equal. Two nulls are equal, and a
        // single null never is.
        return val1 != null && val2 != null ? val1.toString().equals(val2.toString()) : val2 == val1;
    }

    private void configureJdbc() {
        Configuration cfg = new Configuration().configure();
        // Copies the Hibernate connection settings into the system properties that DBTestCase uses
        // to open its connection.
        System.setProperty("dbunit.driverClass", cfg.getProperty("hibernate.connection.driver_class"));
        System.setProperty("dbunit.connectionUrl", cfg.getProperty("hibernate.connection.url"));
        setOrClearProperty("dbunit.username", cfg.getProperty("hibernate.connection.username"));
        setOrClearProperty("dbunit.password", cfg.getProperty("hibernate.connection.password"));

        sessionFactory = cfg.buildSessionFactory();
        Session session = sessionFactory.openSession();
        // Opens and commits one empty transaction with the built session factory before any DbUnit
        // access.
        session.beginTransaction().commit();
        session.close();
    }

    private void setOrClearProperty(String key, String value) {
        // A username or password left out of the Hibernate settings is cleared, so DBTestCase
        // connects without it, as Hibernate does.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
