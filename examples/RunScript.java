/*
 * Runs one SQL script file against a database from the command line. It opens a single JDBC
 * connection from a URI, user and password, and turns any trailing name=value arguments into
 * script variables. It then hands the file to SQLScript.execute with a Processor built on that
 * same connection, and SQLScript calls back into the Processor for each statement, message and
 * command it finds. The connection is closed in the finally block whether the script finishes,
 * stops or throws.
 */
import com.dorrinia.common.db.DbLocation;
import com.dorrinia.common.db.DbUtils;
import com.dorrinia.common.sql.SQLProcessor;
import com.dorrinia.common.sql.SQLScript;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs an SQL script against a database through an {@link SQLProcessor} of its own.
 * <p/>
 * Usage: {@code RunScript <jdbc-uri> <user> <password> <script.sql> [name=value ...]}
 */
public class RunScript {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: RunScript <jdbc-uri> <user> <password> <script.sql> [name=value ...]");
            // Exit code 2 marks a usage error, and it happens before any connection is opened.
            System.exit(2);
        }
        Map<String, String> variables = new HashMap<>();
        for (int i = 4; i < args.length; i++) {
            // The limit of 2 keeps any later '=' in the value: "filter=a=b" gives name "filter"
            // and value "a=b", and a bare "name" maps to the empty string. A repeated name
            // overwrites the earlier one.
            String[] pair = args[i].split("=", 2);
            variables.put(pair[0], pair.length > 1 ? pair[1] : "");
        }

        Connection connection = new DbLocation(args[0]).getConnection(Map.of("user", args[1], "password", args[2]));
        try {
            boolean completed = SQLScript.execute(new File(args[3]), new Processor(connection), variables);
            // A false result means a Processor callback answered false, for example runCommand on
            // an unknown command.
            System.out.println(completed ? "Script completed" : "Script stopped");
        } finally {
            DbUtils.closeSilently(connection);
        }
    }

    /**
     * The caller's part: runs statements on the connection, prints messages and knows one command.
     */
    private static class Processor implements SQLProcessor {

        private final Connection connection;

        Processor(Connection connection) {
            this.connection = connection;
        }

        @Override
        public boolean executeSql(String sql, String delimiter) throws SQLException {
            PreparedStatement stmt = DbUtils.prepareStatement(connection, sql);
            ResultSet rset = null;
            try {
                if (stmt.execute()) {
                    rset = stmt.getResultSet();
                    // The column count is read once per result; JDBC columns are numbered from 1,
                    // and a SQL NULL is printed as the text "null" by StringBuilder.append.
                    int columns = rset.getMetaData().getColumnCount();
                    while (rset.next()) {
                        StringBuilder row = new StringBuilder();
                        for (int col = 1; col <= columns; col++) {
                            row.append(col > 1 ? "\t" : "").append(rset.getString(col));
                        }
                        System.out.println(row);
                    }
                } else {
                    System.out.println(stmt.getUpdateCount() + " row(s) affected");
                }
            } finally {
                DbUtils.closeSilently(rset, stmt);
            }
            // This always answers true, so a statement never stops the script through its answer;
            // a failing statement throws SQLException from execute instead.
            return true;
        }

        @Override
        public boolean logMessage(String message) {
            System.out.println(message);
            return true;
        }

        @Override
        public boolean runCommand(String name, String args) throws SQLException {
            if (name.equals("use")) {
                // args is the schema name written after the command; DbUtilsTest shows
                // useSchemaMysql accepting a name that contains a backtick.
                DbUtils.useSchemaMysql(connection, args);
                return true;
            }
            System.out.println("Unknown command: " + name);
            // Answering false makes SQLScript stop the script.
            return false;
        }
    }
}
