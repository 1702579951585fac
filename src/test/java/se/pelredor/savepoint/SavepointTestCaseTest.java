/*
 * Runs CallerFixture through JUnit 3's TestResult with a job chosen per case, after writing
 * savepoint XML files into the fixture's resource folder, then checks that assertSavePoint passes
 * or throws a SavepointException whose message names the file, table, row or column. The files are
 * excludedColumns.xml, initialState.xml and one sp_testJob_ file per savepoint. The folder is
 * static state shared by all cases: each case writes what it needs and deleteFixtureFolder empties
 * it afterwards.
 */
package se.pelredor.savepoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestResult;
import org.junit.After;
import org.junit.Test;

public class SavepointTestCaseTest {

    /**
     * Mirrors the fixture's package and class name under src/test/resources/savepoint.
     */
    private static final File DIR = new File("src/test/resources/savepoint/se/pelredor/savepoint/CallerFixture");
    /**
     * Both tables with no rows, so used as initialState.xml it leaves the database empty before
     * the job.
     */
    private static final String EMPTY = "<CUSTOMER/><ACCOUNT/>";

    @After
    public void deleteFixtureFolder() {
        // listFiles gives null when the folder is absent; the folder itself can only be deleted
        // once its files are gone.
        File[] files = DIR.listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        DIR.delete();
    }

    /** Writes a savepoint file of the fixture, its rows inside dataset. */
    private static void write(String fileName, String rows) throws Exception {
        DIR.mkdirs();
        Files.writeString(new File(DIR, fileName).toPath(), "<?xml version='1.0' encoding='UTF-8'?><dataset>" + rows + "</dataset>");
    }

    private static String read(String fileName) throws Exception {
        return Files.readString(new File(DIR, fileName).toPath());
    }

    /** Runs the fixture's test method as JUnit 3 does; returns null on a pass, else what it threw. */
    private static Throwable run(CallerFixture.Job job) {
        // Static and read by testJob, so it must be set before the fixture runs.
        CallerFixture.job = job;
        CallerFixture test = new CallerFixture();
        // JUnit 3 finds the method to run by this name.
        test.setName("testJob");
        TestResult result = new TestResult();
        test.run(result);
        // A SavepointException counts as an error, not a failure, so only the first error's
        // exception is returned.
        assertEquals(0, result.failureCount());
        return result.errorCount() == 0 ? null : result.errors().nextElement().thrownException();
    }

    private static void assertFails(CallerFixture.Job job, String... messageParts) {
        Throwable thrown = run(job);
        // On a pass thrown is null, and the message shows that.
        assertTrue(String.valueOf(thrown), thrown instanceof SavepointException);
        for (String part : messageParts) {
            assertTrue(thrown.getMessage(), thrown.getMessage().contains(part));
        }
    }

    private static void openAlice(CallerFixture test) throws Exception {
        // A fixed CREATED time keeps recorded rows equal from run to run.
        test.update("INSERT INTO CUSTOMER (ID, NAME, CREATED) VALUES (?, ?, ?)", 1, "Alice", Timestamp.valueOf("2000-01-01 00:00:00"));
        test.update("INSERT INTO ACCOUNT (ID, CUSTOMER_ID, BALANCE) VALUES (?, ?, ?)", 10, 1, 100);
    }

    @Test
    public void firstRunRecordsTheFiles() throws Exception {
        CallerFixture.Job job = test -> {
            openAlice(test);
            test.assertSavePoint();
        };
        assertNull(run(job));
        // Again, with those rows now in the database.
        deleteFixtureFolder();
        assertNull(run(job));
        assertTrue(read("excludedColumns.xml").contains("NAME=\"Alice\""));
        assertTrue(read("initialState.xml").matches("(?s).*<dataset>\\s*<CUSTOMER/>\\s*<ACCOUNT/>\\s*</dataset>.*"));
        // Inserted as 100, the balance is recorded as 100.00.
        assertTrue(read("sp_testJob_0001.xml").contains("<ACCOUNT ID=\"10\" CUSTOMER_ID=\"1\" BALANCE=\"100.00\"/>"));
    }

    @Test
    public void initialStateIsPushedBeforeEachTest() throws Exception {
        write("excludedColumns.xml", "");
        write("initialState.xml", "<CUSTOMER ID=\"1\" NAME=\"Alice\"/><CUSTOMER ID=\"2\" NAME=\"Bob\"/><ACCOUNT/>");
        // Customer 3 inserted here is gone in the next run, which sees only the file's rows 1 and
        // 2.
        assertNull(run(test -> test.update("INSERT INTO CUSTOMER (ID) VALUES (?)", 3)));
        List<Integer> ids = new ArrayList<Integer>();
        // The lambda cannot return a value, so it fills a captured list.
        assertNull(run(test -> ids.addAll(test.customerIds())));
        assertEquals(List.of(1, 2), ids);
        // Each test's Hibernate session factory is closed when the test ends, with its pool's thread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Hibernate Connection Pool")) {
                // Waits up to five seconds for each pool thread, then requires it to have ended.
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void laterRunsCompareRowsById() throws Exception {
        write("excludedColumns.xml", "");
        write("initialState.xml", EMPTY);
        CallerFixture.Job job = test -> {
            openAlice(test);
            test.update("INSERT INTO CUSTOMER (ID, NAME) VALUES (?, ?)", 2, "Bob");
            test.assertSavePoint();
        };
        // Bob comes before Alice in the file and this still passes, so rows are matched by ID, not
        // by order.
        write("sp_testJob_0001.xml", "<CUSTOMER ID=\"2\" NAME=\"Bob\"/><CUSTOMER ID=\"1\" NAME=\"Alice\" CREATED=\"2000-01-01 00:00:00.0\"/>"
                + "<ACCOUNT ID=\"10\" CUSTOMER_ID=\"1\" BALANCE=\"100.00\"/>");
        assertNull(run(job));

        // Alice's name changes to Carol; the failure reports that column with the row's ID.
        write("sp_testJob_0001.xml", "<CUSTOMER ID=\"2\" NAME=\"Bob\"/><CUSTOMER ID=\"1\" NAME=\"Carol\"/>");
        assertFails(job, "File: sp_testJob_0001.xml", "Table   : CUSTOMER, RowId: 1, colName: NAME", "Actual  : Alice",
                "Expected: Carol");

        write("sp_testJob_0001.xml", "<CUSTOMER ID=\"1\" NAME=\"Alice\"/>");
        // One customer in the file against two in the database fails on the count.
        assertFails(job, "Row count differs for table: CUSTOMER, actual: 2, expected: 1");
    }

    @Test
    public void excludedColumnsAreSkippedOrCheckedForNull() throws Exception {
        write("initialState.xml", EMPTY);
        // NAME "*" skips the column; CREATED "N" compares only whether the value is null.
        write("excludedColumns.xml", "<CUSTOMER NAME=\"*\" CREATED=\"N\"/>");
        CallerFixture.Job job = test -> {
            openAlice(test);
            test.update("INSERT INTO CUSTOMER (ID) VALUES (?)", 2);
            test.assertSavePoint();
        };
        // Zed and a 1999 CREATED differ from the database yet pass, since both columns are
        // excluded.
        String customers = "<CUSTOMER ID=\"1\" NAME=\"Zed\" CREATED=\"1999-12-31 00:00:00.0\"/><CUSTOMER ID=\"2\" NAME=\"Bob\"/>";
        write("sp_testJob_0001.xml", customers + "<ACCOUNT ID=\"10\" CUSTOMER_ID=\"1\" BALANCE=\"100.00\"/>");
        assertNull(run(job));

        // CREATED missing for ID 1 while the database holds a time fails the null check.
        write("sp_testJob_0001.xml", "<CUSTOMER ID=\"1\"/><CUSTOMER ID=\"2\"/><ACCOUNT ID=\"10\" CUSTOMER_ID=\"1\" BALANCE=\"100.00\"/>");
        assertFails(job, "Null not null check failed! FileName: sp_testJob_0001.xml, Column: CREATED, row: 1");
        // Spaces around N are ignored: the null check still fails.
        write("excludedColumns.xml", "<CUSTOMER NAME=\"*\" CREATED=\" N \"/>");
        assertFails(job, "Column: CREATED");

        // ACCOUNT is not in excludedColumns.xml, so it is compared whole.
        write("sp_testJob_0001.xml", customers + "<ACCOUNT ID=\"10\" CUSTOMER_ID=\"1\" BALANCE=\"7.00\"/>");
        assertFails(job, "Table   : ACCOUNT, RowId: 10, colName: BALANCE");

        // An empty marker for BALANCE lets 7.00 pass, but a missing BALANCE still fails the null
        // check.
        write("excludedColumns.xml", "<CUSTOMER NAME=\"*\" CREATED=\"N\"/><ACCOUNT BALANCE=\"\"/>");
        assertNull(run(job));
        write("sp_testJob_0001.xml", customers + "<ACCOUNT ID=\"10\" CUSTOMER_ID=\"1\"/>");
        assertFails(job, "Null not null check failed!", "Column: BALANCE");
    }

    @Test
    public void eachSavepointHasItsOwnFile() throws Exception {
        write("excludedColumns.xml", "");
        write("initialState.xml", EMPTY);
        // 0001 expects ACCOUNT empty, matching the first savepoint taken before the account
        // insert; 0002 matches the second.
        write("sp_testJob_0001.xml", "<CUSTOMER ID=\"1\" NAME=\"Alice\"/><ACCOUNT/>");
        write("sp_testJob_0002.xml", "<CUSTOMER ID=\"1\" NAME=\"Alice\"/><ACCOUNT ID=\"10\" CUSTOMER_ID=\"1\" BALANCE=\"100.00\"/>");
        write("sp_testJob_named.xml", "<CUSTOMER ID=\"1\" NAME=\"Alice\"/><ACCOUNT/>");
        CallerFixture.Job job = test -> {
            test.update("INSERT INTO CUSTOMER (ID, NAME) VALUES (?, ?)", 1, "Alice");
            test.assertSavePoint();
            test.update("INSERT INTO ACCOUNT (ID, CUSTOMER_ID, BALANCE) VALUES (?, ?, ?)", 10, 1, 100);
            test.assertSavePoint();
        };
        // A pass shows each unnamed call takes the next number within the test.
        assertNull(run(job));
        assertFails(test -> {
            openAlice(test);
            // A named savepoint reads sp_testJob_named.xml, whose empty ACCOUNT fails against
            // Alice's account.
            test.assertSavePoint("named");
        }, "File: sp_testJob_named.xml", "Row count differs for table: ACCOUNT");
    }

    @Test
    public void unreadableFileFailsNamingIt() throws Exception {
        write("excludedColumns.xml", "");
        write("initialState.xml", EMPTY);
        // Truncated XML with no declaration cannot be parsed.
        Files.writeString(new File(DIR, "sp_testJob_0001.xml").toPath(), "<dataset><CUSTOMER");
        // The message carries the path relative to the working folder, with the platform's
        // separator.
        assertFails(CallerFixture::assertSavePoint, "Problem using/creating file: src", "CallerFixture" + File.separator + "sp_testJob_0001.xml");
    }
}
