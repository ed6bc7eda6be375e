package com.dorrinia.common.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The type allows to parse URI of SQL database
 */
@SuppressWarnings("JavadocReference")
public class DbLocation {

    private static final Pattern JDBC_PATTERN = Pattern.compile("(jdbc:(\\w+):(?:[^?]+)/)(\\w+)\\??.*");

    private static final int JDBC_SERVER_PATH = 1;
    private static final int JDBC_SERVER_TYPE = 2;
    private static final int JDBC_SCHEMA_NAME = 3;

    private String location;

    private String serverType;
    private String serverPath;
    private String schemaName;

    /**
     * The raw location is stored before validation, so toString and getConnection always use the
     * exact string the caller passed.
     */
    public DbLocation(String location) {
        this.location = location;
        if (location == null || location.isEmpty()) {
            throw new IllegalArgumentException("Invalid database location - missing JDBC URI");
        }

        Matcher matcher = JDBC_PATTERN.matcher(location);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid database location - invalid JDBC URI:" + location);
        }

        // The groups cannot be null here, because every group in the pattern is required for a
        // match.
        this.serverType = matcher.group(JDBC_SERVER_TYPE);
        this.serverPath = matcher.group(JDBC_SERVER_PATH);
        this.schemaName = matcher.group(JDBC_SCHEMA_NAME);
    }

    @Override
    public String toString() {
        return location;
    }

    /**
     * Provides type of database server
     *
     * @return tag of server type (mysql, etc.)
     */
    public String getServerType() { return serverType; }

    /**
     * Provides path to server without information about database schema
     *
     * @return path to database server
     */
    public String getServerPath() { return serverPath; }

    /**
     * Provides schema name of database
     *
     * @return name of database schema
     */
    public String getSchemaName() { return schemaName; }

    /**
     * Provides connection to database
     *
     * @param properties properties for connection to database
     * @return connection to database
     * @throws SQLException an error occurred when connection to database
     *
     * @see {@link java.sql.DriverManager#getConnection(String, Properties)}
     */
    public Connection getConnection(Properties properties) throws SQLException {
        // The full location, schema and query string included, is handed to the driver unchanged.
        return DriverManager.getConnection(location, properties);
    }

    /**
     * Sets defined parameters in {@code params} to properties and calls
     * {@link #getConnection(Properties)}
     *
     * @param params map of parameters for connection to database
     *
     * @return connection to database
     * @throws SQLException an error occurred when connection to database
     */
    public Connection getConnection(Map<String, String> params) throws SQLException {
        // Every value must be non-null, since Properties rejects null values; a null value stops
        // the call before any connection is attempted.
        Properties properties = new Properties();
        for (String name : params.keySet()) {
            properties.setProperty(name, params.get(name));
        }

        return getConnection(properties);
    }
}
