package com.dorrinia.common.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * The local MariaDB that the tests use; the system properties db.url, db.user and db.password
 * override the defaults.
 */
final class TestDb {

    /**
     * Defaults to the dorrinia schema on local port 3306. Set db.url to run against another
     * server.
     */
    static final String URL = System.getProperty("db.url", "jdbc:mariadb://localhost:3306/dorrinia");

    private TestDb() {
    }

    /**
     * Opens a connection the way the library's callers do, through {@link DbLocation}.
     */
    static Connection connect() throws SQLException {
        // User and password fall back to the same default unless overridden.
        return new DbLocation(URL).getConnection(Map.of(
                "user", System.getProperty("db.user", "dorrinia"),
                "password", System.getProperty("db.password", "dorrinia")));
    }
}
