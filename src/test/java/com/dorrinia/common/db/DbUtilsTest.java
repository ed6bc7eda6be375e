/*
 * Tests the DbUtils helpers against a live MariaDB reached through TestDb. The helpers covered
 * bind values to prepared statements, copy a result row into an insert, read generated keys,
 * switch schema, roll back silently and close silently. createTable gives every test a fresh
 * connection and an empty items table, and close releases that connection afterwards. Because of
 * this, no test sees another test's rows, and auto-increment ids start again at 1 in each test.
 */
package com.dorrinia.common.db;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DbUtilsTest {

    private Connection connection;

    @BeforeEach
    void createTable() throws SQLException {
        connection = TestDb.connect();
        try (Statement stmt = connection.createStatement()) {
            // CREATE OR REPLACE drops the old rows and resets the auto-increment counter, and the
            // id expectations of 1 and 2 further down depend on that.
            stmt.execute("CREATE OR REPLACE TABLE items (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), price INT)");
        }
    }

    @AfterEach
    void close() {
        // Several tests close the connection themselves; per JDBC, closing an already closed
        // connection does nothing.
        DbUtils.closeSilently(connection);
    }

    /**
     * Returns the first column of the first row as text, so the query must return at least one
     * row.
     */
    private String queryString(String sql) throws SQLException {
        try (Statement stmt = connection.createStatement(); ResultSet rset = stmt.executeQuery(sql)) {
            rset.next();
            return rset.getString(1);
        }
    }

    @Test
    void prepareStatementBindsValuesInOrder() throws SQLException {
        // The trailing arguments are bound to parameters 1, 2 and so on in the order they are
        // given.
        try (PreparedStatement ps = DbUtils.prepareStatement(connection, "SELECT ?, ?", "first", 2);
             ResultSet rset = ps.executeQuery()) {
            rset.next();
            assertEquals("first", rset.getString(1));
            assertEquals(2, rset.getInt(2));
        }
    }

    @Test
    void prepareStatementRejectsMissingArgumentsAndClosesStatementWhenBindingFails() throws SQLException {
        assertThrows(IllegalArgumentException.class, () -> DbUtils.prepareStatement(null, "SELECT 1"));
        assertThrows(IllegalArgumentException.class, () -> DbUtils.prepareStatement(connection, null));
        assertThrows(IllegalArgumentException.class,
                () -> DbUtils.prepareStatement(connection, "SELECT ?", (Object[]) null));

        // records the statement that the connection hands out
        List<PreparedStatement> prepared = new ArrayList<>();
        // The proxy forwards every Connection call to the real connection and keeps each
        // PreparedStatement it returns, so the test can still reach the statement after
        // prepareStatement has thrown.
        Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    Object result = method.invoke(connection, args);
                    if (result instanceof PreparedStatement) {
                        prepared.add((PreparedStatement) result);
                    }
                    return result;
                });
        // A plain Object cannot be bound, so binding fails with SQLException, and prepareStatement
        // must already have closed the statement it created; prepared.get(0) is that statement.
        assertThrows(SQLException.class, () -> DbUtils.prepareStatement(recording, "SELECT ?", new Object()));
        assertTrue(prepared.get(0).isClosed());
    }

    @Test
    void copyAllColumnsCopiesRowsWithNullColumns() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("CREATE OR REPLACE TABLE items_copy LIKE items");
        }
        try (PreparedStatement insert = DbUtils.prepareStatement(connection,
                "INSERT INTO items (name, price) VALUES (?, ?), (?, ?)", "pen", 3, null, null)) {
            insert.executeUpdate();
        }

        try (PreparedStatement select = connection.prepareStatement("SELECT id, name, price FROM items ORDER BY id");
             ResultSet rset = select.executeQuery();
             PreparedStatement copy = connection.prepareStatement(
                     "INSERT INTO items_copy (id, name, price) VALUES (?, ?, ?)")) {
            while (rset.next()) {
                // Each column of the current row goes to the parameter at the same position, which
                // works because the SELECT and the INSERT list id, name and price in the same
                // order.
                DbUtils.copyAllColumns(copy, rset);
                copy.executeUpdate();
            }
        }

        // CONCAT_WS skips NULL arguments, so IFNULL first turns each NULL into the text "null";
        // the expected "2:null:null" therefore shows that both NULLs survived the copy.
        assertEquals("1:pen:3,2:null:null",
                queryString("SELECT GROUP_CONCAT(CONCAT_WS(':', id, IFNULL(name, 'null'), IFNULL(price, 'null'))"
                        + " ORDER BY id) FROM items_copy"));
    }

    @Test
    void getAutoIncrementReadsGeneratedKeyOrZero() throws SQLException {
        try (PreparedStatement first = connection.prepareStatement(
                "INSERT INTO items (name) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
            first.setString(1, "a");
            first.executeUpdate();
            first.setString(1, "b");
            first.executeUpdate();
            // The statement ran twice, and the result is the key generated by the last run, 2, not
            // the first.
            assertEquals(2, DbUtils.getAutoIncrement(first));
        }
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE items SET price = 1", Statement.RETURN_GENERATED_KEYS)) {
            update.executeUpdate();
            // An UPDATE generates no key, and getAutoIncrement returns 0 rather than throwing.
            assertEquals(0, DbUtils.getAutoIncrement(update));
        }
    }

    @Test
    void useSchemaSwitchesCurrentDatabase() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("CREATE DATABASE IF NOT EXISTS dorrinia_other");
            // Inside backticks a doubled backtick stands for one, so the schema is named
            // dorrinia-`quoted.
            stmt.execute("CREATE DATABASE IF NOT EXISTS `dorrinia-``quoted`");
        }

        DbUtils.useSchema(connection, "dorrinia_other");
        assertEquals("dorrinia_other", queryString("SELECT DATABASE()"));

        // The raw name is passed in with its single backtick, which leaves quoting it for USE to
        // useSchemaMysql.
        DbUtils.useSchemaMysql(connection, "dorrinia-`quoted");
        assertEquals("dorrinia-`quoted", queryString("SELECT DATABASE()"));
    }

    @Test
    void rollbackSilentlyUndoesUncommittedInsertAndSwallowsErrors() throws SQLException {
        // With auto-commit off, the insert stays uncommitted until the rollback.
        connection.setAutoCommit(false);
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate("INSERT INTO items (name) VALUES ('undone')");
        }
        DbUtils.rollbackSilently(connection);
        // The count is "0" because the table starts empty and the only insert was undone.
        assertEquals("0", queryString("SELECT COUNT(*) FROM items"));

        connection.close();
        // Neither a closed connection nor null makes rollbackSilently throw.
        assertDoesNotThrow(() -> DbUtils.rollbackSilently(connection));
        assertDoesNotThrow(() -> DbUtils.rollbackSilently(null));
    }

    @Test
    void closeSilentlyClosesResultSetStatementAndConnectionAndTakesNulls() throws SQLException {
        Statement stmt = connection.createStatement();
        ResultSet rset = stmt.executeQuery("SELECT 1");

        // One call takes a result set, a statement and a connection together and closes all three.
        DbUtils.closeSilently(rset, stmt, connection);
        assertTrue(rset.isClosed());
        assertTrue(stmt.isClosed());
        assertTrue(connection.isClosed());

        assertDoesNotThrow(() -> DbUtils.closeSilently(null, null, null));
        // The cast fixes the type of the first null so the call resolves to a definite
        // closeSilently signature.
        assertDoesNotThrow(() -> DbUtils.closeSilently((ResultSet) null, null));
    }
}
