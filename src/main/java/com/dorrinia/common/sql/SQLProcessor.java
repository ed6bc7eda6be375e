package com.dorrinia.common.sql;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Provides callbacks that are occurred during process SQL script.
 * SQLScript.execute() allows to process a script or resource with list of SQL commands
 * expecting functionality of other (self-written) methods to be implemented.<p/>
 *
 */
public interface SQLProcessor {

    /**
     * Called for implicite SQL statement command from SQL script
     *
     * @param sql SQL statement
     * @param delimiter statement delimiter
     * @return true to continue processing SQL script, otherwise false
     * @throws IOException error in processing SQL statement
     * @throws SQLException database error
     */
    boolean executeSql(String sql, String delimiter) throws IOException, SQLException;

    /**
     * Called to log user message comment from SQL script
     *
     * @param message user message
     * @return true to continue processing SQL script, otherwise false
     * @throws IOException error in processing SQL statement
     */
    boolean logMessage(String message) throws IOException;

    /**
     * Called to invoke command comment defined in SQL script
     *
     * @param name command name
     * @param args command arguments, can be null
     * @return true to continue processing SQL script, otherwise false
     * @throws IOException error in processing comment
     * @throws SQLException database error
     */
    boolean runCommand(String name, String args) throws IOException, SQLException;
}
