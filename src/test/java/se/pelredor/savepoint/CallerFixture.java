package se.pelredor.savepoint;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * A caller's test class, driven by SavepointTestCaseTest and named so that Surefire does not run it
 * by itself: its one test method runs the job that the driving test sets.
 */
public class CallerFixture extends SavepointTestCase {

    interface Job {
        void run(CallerFixture test) throws Exception;
    }

    static Job job;

    public void testJob() throws Exception {
        job.run(this);
    }

    void update(String sql, Object... values) throws Exception {
        PreparedStatement statement = getConnection().getConnection().prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        statement.executeUpdate();
    }

    List<Integer> customerIds() throws Exception {
        ResultSet resultSet = getConnection().getConnection().createStatement()
                .executeQuery("SELECT ID FROM CUSTOMER ORDER BY ID");
        List<Integer> ids = new ArrayList<Integer>();
        while (resultSet.next()) {
            ids.add(resultSet.getInt(1));
        }
        return ids;
    }
}
