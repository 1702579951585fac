package se.pelredor.savepoint.example;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import se.pelredor.savepoint.SavepointTestCase;

/**
 * The example: opens a customer with an account and checks the database against its savepoint
 * files under src/test/resources/savepoint/se/pelredor/savepoint/example/CustomerSavepointTest/.
 */
public class CustomerSavepointTest extends SavepointTestCase {

    public void testOpenAccount() throws Exception {
        Connection connection = getConnection().getConnection();
        PreparedStatement customer = connection.prepareStatement(
                "INSERT INTO CUSTOMER (ID, NAME, CREATED) VALUES (?, ?, ?)");
        customer.setInt(1, 1);
        customer.setString(2, "Alice");
        // Differs on every run: excludedColumns.xml marks CREATED "N".
        customer.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        customer.executeUpdate();
        PreparedStatement account = connection.prepareStatement(
                "INSERT INTO ACCOUNT (ID, CUSTOMER_ID, BALANCE) VALUES (?, ?, ?)");
        account.setInt(1, 10);
        account.setInt(2, 1);
        account.setBigDecimal(3, new BigDecimal("100.00"));
        account.executeUpdate();
        assertSavePoint();
    }
}
