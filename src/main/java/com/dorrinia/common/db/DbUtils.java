package com.dorrinia.common.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Contains methods to suppress exceptions to close or rollback any of connection objects.
 * Eliminates the need to use the bloated constructs of try/catch blocks.
 */
public final class DbUtils {

    // prevent instantiation
    private DbUtils() {
    }

    /**
     * Closes a {@link java.sql.Connection}, suppressing any {@link SQLException}s thrown.
     *
     * @param conn the connection to close
     */
    public static void closeSilently(Connection conn) {
        // A null argument is a no-op, so callers can pass resources that were never opened from a
        // finally block.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ex) {
                //ignored
            }
        }
    }

    /**
     * Closes a {@link java.sql.Statement}, suppressing any {@link SQLException}s thrown.
     *
     * @param stmt the statement to close
     */
    public static void closeSilently(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException ex) {
                //ignored
            }
        }
    }

    /**
     * Closes a {@link java.sql.ResultSet}, suppressing any {@link SQLException}s thrown.
     *
     * @param rset the result set to close
     */
    public static void closeSilently(ResultSet rset) {
        if (rset != null) {
            try {
                rset.close();
            } catch (SQLException ex) {
                //ignored
            }
        }
    }

    /**
     * Closes a {@link ResultSet} and a {@link Statement}, suppressing any {@link SQLException}s thrown.
     *
     * @param rset the result set to close
     * @param stmt the statement to close
     */
    public static void closeSilently(ResultSet rset, Statement stmt) {
        // The result set is closed before its statement; the second close runs even if the first
        // one failed.
        closeSilently(rset);
        closeSilently(stmt);
    }

    /**
     * Closes a {@link ResultSet}, a {@link Statement} and a {@link Connection}
     * suppressing any {@link SQLException}s thrown.
     *
     * @param rset the result set to close
     * @param stmt the statement to close
     * @param conn the connection to close
     */
    public static void closeSilently(ResultSet rset, Statement stmt, Connection conn) {
        // Resources close from the innermost outwards, and each step is independent, so one
        // failure never skips the rest.
        closeSilently(rset);
        closeSilently(stmt);
        closeSilently(conn);
    }

    /**
     * Rollbacks a {@link Connection}, suppressing any {@link SQLException}s thrown.
     *
     * @param connection connection to rollback
     */
    public static void rollbackSilently(Connection connection) {
        // Nothing signals a failed rollback, so the caller cannot tell whether it took effect.
        if (connection != null) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                //ignored
            }
        }
    }

    /**
     * Copies all columns from the result set of source database to the statement of target database.
     * <p/>
     * Example of use is as following:
     * <pre>
     *  Statement stmt = con.createStatement();
     *  ResultSet rs = stmt.executeQuery(query);
     *  PreparedStatement ps = con.prepareStatement(insert);
     *  while (rs.next()) {
     *      DbUtils.copyAllColumns(ps, rs);
     *      ps.executeUpdate();
     *  }
     * </pre>
     *
     * @param target statement of target database
     * @param source result set of source database
     * @throws SQLException on error
     */
    public static void copyAllColumns(PreparedStatement target, ResultSet source) throws SQLException {
        // Metadata is fetched on every call; the three-argument form lets a loop fetch it once and
        // reuse it.
        copyAllColumns(target, source, source.getMetaData());
    }

    /**
     * Copies all columns from the result set of source database defined by meta data
     * to the statement of target database.
     * <p/>
     * The method can be used instead of {@link #copyAllColumns(PreparedStatement, ResultSet)}
     * in case that they are more insert statements from one select to different tables.
     *
     * Example of use is as following:
     * <pre>
     *  Statement stmt = con.createStatement();
     *  ResultSet rs = stmt.executeQuery(query);
     *  ResultSetMetaData rsm = rs.getMetaData();
     *  PreparedStatement ps1 = con.prepareStatement(insert1);
     *  PreparedStatement ps2 = con.prepareStatement(insert2);
     *  while (rs.next()) {
     *      DbUtils.copyAllColumns(ps1, rs, rsm);
     *      ps1.executeUpdate();
     *      DbUtils.copyAllColumns(ps2, rs, rsm);
     *      ps2.executeUpdate();
     *  }
     * </pre>
     *
     * @param target statement of target database
     * @param source result set of source database
     * @param fields meta data of result set
     * @throws SQLException on error
     */
    public static void copyAllColumns(PreparedStatement target, ResultSet source, ResultSetMetaData fields)
            throws SQLException {
        // A null metadata argument falls back to the source's own metadata, which costs one extra
        // call.
        if (fields == null) {
            fields = source.getMetaData();
        }

        int count = fields.getColumnCount();
        // JDBC indexes are 1-based, and column N of the source binds to parameter N of the target.
        // The insert must therefore list its parameters in the same order as the select's columns
        // and have at least as many.
        for (int col = 1; col <= count; col++) {
            // The declared SQL type is passed along, so a null value is bound with the right type
            // instead of an untyped null.
            target.setObject(col, source.getObject(col), fields.getColumnType(col));
        }
    }

    /**
     * Returns value of auto increment field in insert statement.
     * The statement have to be executed with RETURN_GENERATED_KEYS option.<p/>
     *
     * Example of use is as following:
     * <pre>
     *      PreparedStatement ps = null;
     *      long insertId = 0
     *      try {
     *          ps = connection.prepareStatement(
     *              "INSERT INTO table1 (id, value) values (NULL, ?)",
     *              Statement.RETURN_GENERATED_KEYS);
     *          ps.setInt(1, 123);
     *          ps.executeUpdate();
     *
     *          insertId = DbUtils.getAutoIncrement(ps);
     *      } finally {
     *          DbUtils.closeSilently(ps);
     *      }
     *  </pre>
     *
     * @param stmt statement with auto increment field in insert statement
     * @return value of auto increment field, 0 when no data are returned
     * @throws SQLException on error
     */
    public static long getAutoIncrement(Statement stmt) throws SQLException {
        ResultSet keys = null;
        try {
            keys = stmt.getGeneratedKeys();
            // A driver that returns no key set, or an empty one, gives 0. Callers cannot tell that
            // apart from a real key of 0.
            if (keys == null || !keys.next()) {
                return 0;
            }

            // Only the first column of the first row is read; with a multi-row insert, later keys
            // are ignored.
            return keys.getLong(1);
        } finally {
            closeSilently(keys);
        }
    }

    /**
     * Switches actual database for connection.<p/>
     *
     * Example of use is as following:
     * <pre>
     *    DbUtils.useSchema(con, "db1");
     *    // do queries in database db1
     *    DbUtils.useSchema(con, "db2");
     *    // do queries in database db2
     * </pre>
     *
     * @param connection Connection for setting the new database
     * @param schemaName name of new database, can be in back ticks
     * @throws SQLException on error
     */
    public static void useSchema(Connection connection, String schemaName) throws SQLException {
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            // The name is concatenated into the statement as it is, so any quoting has to be done
            // by the caller.
            stmt.execute("USE " + schemaName);
        } finally {
            closeSilently(stmt);
        }
    }

    /**
     * Switches actual database for connection.
     * See {@link #useSchema(Connection, String)} for reference.<p/>
     *
     * Database name is automatically wrapped in back ticks
     * for using with special names.
     *
     * @param connection Connection for setting the new database
     * @param schemaName name of new database
     * @throws SQLException on error
     */
    public static void useSchemaMysql(Connection connection, String schemaName) throws SQLException {
        // back ticks inside the name are doubled to keep it a single identifier
        String escaped = schemaName == null ? null : schemaName.replace("`", "``");
        // For example, a`b becomes `a``b`. A null name produces `null`.
        useSchema(connection, "`" + escaped + "`");
    }

    /**
     * Creates prepared statement. All no-LOB columns are supported.
     * <p/>
     * Unlike JDBC {@link Connection#prepareStatement(String)} the method suports
     * automatic close if the statemente cannot be inicialized, thus
     * closes all created objects is case an error occured.
     * <p/>
     * Example of simple call this method in try-with-resources:
     * <pre>
     *  try (PreparedStatement ps = DbUtils.prepareStatement(con, sql, values);
     *       ResultSet rset = ps.executeQuery()) {
     *      while(rset.next()) {
     *          ...
     *      }
     *  }
     * </pre>
     * <p/>
     * Example of best practice to use this method insted of JDBC:
     * <pre>
     *  PreparedStatement psSelect = null;
     *  ResultSet rset = null;
     *  try {
     *      psSelect = DbUtils.prepareStatement(con, sql, values);
     *      rset = psSelect.executeQuery();
     *      while(rset.next()) {
     *          ...
     *      }
     *  } finally {
     *      DbUtils.closeSilently(rset, psSelect);
     *  }
     * </pre>
     * <i>Note - Example suplies to the JDBC versions below:</i>
     * <pre>
     *  // The following example shows the cause case solved by this
     *  // method. Even, if the method is completed, however it can
     *  // leads to invalid result.
     *  //
     *  psSelect = con.prepareStatement(sql);
     *  psSelect.setXXX... // and other steps leading to
     *                     // incorrect data set or error
     *  rset = psSelect.executeQuery(); // our wanted operation
     *                                  // never called!
     *  return rset;
     *  </pre>
     *
     * @param connection connection to database to create requested object
     * @param query SQL query to execute
     * @param values input parameters in {@code query} in correct order
     * @return correctly set {@link PreparedStatement}
     * @throws SQLException in case of error. In such a case
     *         the {@link PreparedStatement} is automatically closed.
     */
    public static PreparedStatement prepareStatement(Connection connection, String query, Object... values)
            throws SQLException {
        // The values array may be empty but not null; an explicit null passed as the only vararg
        // makes the array null and is rejected.
        if (connection == null || query == null || values == null) {

            throw new IllegalArgumentException("Missing one or more required arguments.");
        }

        PreparedStatement stmt = null;
        boolean completed = false;
        try{
            stmt = connection.prepareStatement(query);
            // Values bind in order to parameters 1..n; passing fewer values than there are
            // placeholders leaves the rest unset until execution.
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            // This flag is set only after every bind has succeeded, so any exception from prepare
            // or setObject closes the statement. On success, ownership passes to the caller.
            completed = true;

            return stmt;
        } finally {
            if (!completed) {
                closeSilently(stmt);
            }
        }
    }
}
