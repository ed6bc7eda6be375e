/*
 * Tests how DbLocation splits a JDBC URI into server type, server path and schema name, and that
 * it rejects blank or malformed input. A last test opens a real connection through TestDb and
 * checks that the session lands in the URI's schema.
 */
package com.dorrinia.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class DbLocationTest {

    @Test
    void parsesPartsOfUriWithQueryString() {
        String uri = "jdbc:mariadb://localhost:3306/sales_db?useSsl=false&serverSslCert=/etc/ssl/ca.pem";
        DbLocation location = new DbLocation(uri);

        assertEquals("mariadb", location.getServerType());
        // The server path keeps the trailing slash and leaves out both the schema and the query
        // string.
        assertEquals("jdbc:mariadb://localhost:3306/", location.getServerPath());
        assertEquals("sales_db", location.getSchemaName());
        // toString gives back the whole URI unchanged, query string included.
        assertEquals(uri, location.toString());
    }

    @Test
    void rejectsEmptyAndMalformedUri() {
        assertThrows(IllegalArgumentException.class, () -> new DbLocation(""));
        assertThrows(IllegalArgumentException.class, () -> new DbLocation(null));
        // This input has no "jdbc:" prefix.
        assertThrows(IllegalArgumentException.class, () -> new DbLocation("localhost:3306/dorrinia"));
        // This input has no "//" host part before the schema.
        assertThrows(IllegalArgumentException.class, () -> new DbLocation("jdbc:mariadb:sales_db"));
    }

    @Test
    void opensConnectionToTheLocationsSchema() throws Exception {
        try (Connection connection = TestDb.connect();
             Statement stmt = connection.createStatement();
             ResultSet rset = stmt.executeQuery("SELECT DATABASE()")) {
            rset.next();
            // The expected value is parsed from the same URL that was used to connect, so the
            // check holds for any db.url override.
            assertEquals(new DbLocation(TestDb.URL).getSchemaName(), rset.getString(1));
        }
    }
}
