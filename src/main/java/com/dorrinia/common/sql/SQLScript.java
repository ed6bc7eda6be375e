package com.dorrinia.common.sql;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.io.LineProcessor;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The type allows to process SQL script from files or URIs and supports script extensions.
 *
 * <h3>Script content support</h3>
 * <p>Multiple SQL statements are allowed in a script.
 * One-line comments are identified with at least two dashes in a line.<p/>
 * SQL script file can contain CRLF characters.

 * <h3>SQL statements support</h3>
 * <p>SQL statements can be on a single line or on multiple lines.
 * Default delimiter of a SQL statement is the semicolon.
 *
 * <h3>Supported extensions in comments</h3>
 * <dl>
 * <dt>{@code #message} or {@code #log} - sent a message to a log file
 * <dd>Usage: {@code -- #message <message body>}
 * <dd>Example: {@code -- #message Update of table succesfully completed}
 * <dt>{@code #exitnow} - terminates the process of SQL script
 * <dd>Example: {@code -- #exitnow ERROR Table <name> not found}
 * <dt>{@code #command} or {@code #cmd} - invokes a command from SQL script processor
 * <dd>Supported commands depend on {@link SQLProcessor} implemented by user.
 * <dd>Examples: {@code -- #command resetCache} or {@code -- #command saveStates(timestamp1,timestamp2)} </dl>
 */
public class SQLScript {

    /**
     * Default delimiter of SQL statement
     */
    private static final String SQL_DELIMITER = ";";

    /**
     * Entry of SQL script classified by its type
     */
    static private class ScriptEntry {

        /**
         * The declaration order has no meaning; entries are replayed in the order they were
         * parsed.
         */
        enum Type { SQL_DELIMITER, SQL_STATEMENT, MESSAGE, COMMAND }

        Type type;      // entry type in the script

        String stmt;    // SQL statement, #message comment or #command name
        String args;    // command arguments

        public ScriptEntry(Type type, String stmt) {
            this(type, stmt, null);
        }

        public ScriptEntry(Type type, String stmt, String args) {
            this.type = type;
            this.stmt = stmt;
            // An empty argument string is normalised to null, so "cmd()" and "cmd" reach
            // runCommand the same way.
            this.args = (args != null && !args.isEmpty()) ? args : null;
        }

        @Override
        public String toString() {
            return type + "{" + stmt + "}";
        }
    }

    /**
     * Configured parser to read all SQL statements and comments in SQL script
     */
    private static class ScriptParser
            implements LineProcessor<List<ScriptEntry>> {

        private final ArrayList<ScriptEntry> entries;
        private final ScriptParams scriptParams;
        private String queryDelimiter;
        private String queryStatement;

        private Pattern regexDelimiter;

        // regex note: \S matches everything except white spaces (space, tabulator)
        private static final Pattern RX_DELIMITER = Pattern.compile(
                "^\\s*DELIMITER\\s+(\\S+)",
                Pattern.CASE_INSENSITIVE);

        /**
         * Group 1 is any SQL before the dashes, group 2 is an optional directive and group 3 is
         * the rest. The dashes must be followed by whitespace or end the line, so "a--b" is not
         * treated as a comment. Because the prefix is lazy, the first run of two or more dashes
         * starts the comment, even if it sits inside a string literal.
         */
        private static final Pattern RX_COMMENT = Pattern.compile(
                "^\\s*(.*?)-{2,}(?:\\s+|$)(?:#(message|command|log|cmd|exitnow))?(.*)",
                Pattern.CASE_INSENSITIVE);

        /**
         * For "saveStates(t1,t2)" this gives group 1 "saveStates" and group 3 "t1,t2". Nested
         * parentheses and text after the closing parenthesis make the match fail.
         */
        private static final Pattern RX_COMMAND = Pattern.compile(
                "^(\\w+)(\\(([^)]*)\\))?$",
                Pattern.CASE_INSENSITIVE);

        public ScriptParser(String delimiter, ScriptParams params) {
            modifyDelimiter(delimiter);
            queryStatement = "";
            entries = new ArrayList<>();
            scriptParams = params;
        }

        @Override
        public List<ScriptEntry> getResult() {
            return this.entries;
        }

        @Override
        public boolean processLine(String line) throws IOException {
            line = line.trim();
            if (line.isEmpty()) {

                return true;    // allow to process next line
            }

            // A DELIMITER line is only recognised between statements; in the middle of a statement
            // it is kept as SQL text.
            if (queryStatement.isEmpty()) {
                // if SQL query is in progress, do not allow to change delimiter
                Matcher matcher = RX_DELIMITER.matcher(line);
                if (matcher.matches()) {
                    // The delimiter is stored as an entry as well as applied here, because the
                    // replay needs to know which delimiter each statement was split with.
                    modifyDelimiter(matcher.group(1).trim());
                    entries.add(new ScriptEntry(ScriptEntry.Type.SQL_DELIMITER, queryDelimiter));

                    return true;    // allow to process next line
                }
            }

            Matcher matcher = RX_COMMENT.matcher(line);
            if (matcher.matches()) {
                String stmt = matcher.group(1);
                // The SQL before an inline comment is kept and the comment is dropped, even if it
                // holds a directive. Directives only act on lines that start with the comment.
                if (stmt != null && processDbQuery(stmt.trim())) {
                    return true;    // allow to process next line
                }

                String type = matcher.group(2);
                if (type != null && processComment(
                        type.trim().toLowerCase(),
                        matcher.group(3).trim())) {

                    return true;    // allow to process next line
                }

                // Plain comments and malformed directives, such as a bad command syntax, are
                // silently skipped rather than treated as SQL.
                return true;    // allow to process next line
            }

            return processDbQuery(line);
        }

        private void modifyDelimiter(String delimiter) {
            queryDelimiter = delimiter;
            // The delimiter is quoted, so multi-character or regex-like delimiters such as "$$"
            // match literally. Because the pattern uses matches, it must end the line; text after
            // it stays part of the statement.
            regexDelimiter = Pattern.compile("(.*)" + Pattern.quote(delimiter), Pattern.CASE_INSENSITIVE);
        }

        private boolean processDbQuery(String statement) {
            if (statement.isEmpty()) {
                return false;
            }

            if (!queryStatement.isEmpty()) {
                // Continuation lines are joined with a newline and indent, and each line was
                // trimmed before it arrived here.
                queryStatement += "\n  ";
            }

            Matcher matcher = regexDelimiter.matcher(statement);
            if (matcher.matches()) {
                queryStatement += matcher.group(1).trim();
                if (scriptParams != null) {
                    // Variables are substituted only in complete statements, never in comments or
                    // delimiters.
                    queryStatement = scriptParams.apply(queryStatement);
                }
                entries.add(new ScriptEntry(ScriptEntry.Type.SQL_STATEMENT, queryStatement));

                queryStatement = "";
            }
            else {
                queryStatement += statement;
            }

            return true;    // allow to process next line
        }

        private boolean processComment(String type, String text) throws IOException {
            if (type.isEmpty()) {
                return false;
            }

            if (type.equals("exitnow")) {
                entries.add(new ScriptEntry(ScriptEntry.Type.MESSAGE, text));
                // The message entry is added before the throw, but the exception aborts readLines,
                // so the entry list is discarded and no earlier entry ever runs.
                throw new IOException("SQL script requests to exit: " + text);
            }
            else if (type.equals("message") || type.equals("log")) {
                entries.add(new ScriptEntry(ScriptEntry.Type.MESSAGE, text));

                return true;    // allow to process next line
            }
            else if (type.equals("command") || type.equals("cmd")) {
                Matcher matcher = RX_COMMAND.matcher(text);
                if (matcher.matches()) {
                    String action = matcher.group(1);
                    String params = matcher.group(3);
                    entries.add(new ScriptEntry(ScriptEntry.Type.COMMAND, action, params));

                    return true;    // allow to process next line
                }
            }

            return false;    // it is not a (valid) comment
        }
    }

    /**
     * Parameters of SQL script
     */
    private static class ScriptParams {

        private static final Joiner PARAMETER_JOINER = Joiner.on('|');

        private Map<String, String> variables;
        private Pattern patternToReplace;

        public ScriptParams(Map<String, String> variables) {
            this.variables = variables;

            // Keys go into the regex unquoted, so each key must be regex-safe; for keys "a" and
            // "b" the pattern is \{(a|b)\}. Placeholders with unknown names are left as they are.
            this.patternToReplace = Pattern.compile("\\{(" + PARAMETER_JOINER.join(variables.keySet()) + ")\\}");
        }

        public String apply(String template) {
            Matcher matcher = patternToReplace.matcher(template);

            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                // quoteReplacement keeps "$" and "\" in values literal.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(variables.get(matcher.group(1))));
            }
            matcher.appendTail(sb);

            return sb.toString();
        }
    }

    // prevent instantiation
    private SQLScript() {
    }

    /**
     * Execute (and process) SQL script from {@code file}.
     * Calls throw of these SQL processor (SQLProcessor) methods in scenarios when
     * they are occured in SQL script: executeSql, runCommand and logMessage.
     * <p>
     * By default, it
     * <ul>
     * <li>does not support variables passed as method parameters,
     * <li>support multi-line statements
     * </ul>
     *
     * @param file SQL script file to process
     * @param runner implementation for processing SQL script
     * @return true if the operation have been performed successfully and all SQL statements were done
     *         false otherwise
     * @throws IOException any error of file processing
     * @throws SQLException any database error in the query processing, error in command processing
     *
     * @see #execute(URL, SQLProcessor, Map) Complete documentation for content of script files
     */
    public static boolean execute(File file, SQLProcessor runner)
            throws IOException, SQLException {

        Preconditions.checkArgument(file != null && file.exists(), "Invalid SQL script file");

        return execute(file.toURI().toURL(), runner, null);
    }

    /**
     * Execute (and process) SQL script from {@code file}.
     * Calls throw of these SQL processor (SQLProcessor) methods in scenarios when
     * they are occured in SQL script: executeSql, runCommand and logMessage.
     * <p>
     * By default, it
     * <ul>
     * <li>support variables passed as method parameters,
     * <li>support multi-line statements
     * </ul>
     *
     * @param file SQL script file to process
     * @param runner implementation for processing SQL script
     * @param params Map for variables (optional)
     * @return true if the operation have been performed successfully and all SQL statements were done
     *         false otherwise
     * @throws IOException any error of file processing
     * @throws SQLException any database error in the query processing, error in command processing
     *
     * @see #execute(URL, SQLProcessor, Map) Complete documentation for content of script files
     */
    public static boolean execute(File file, SQLProcessor runner, Map<String, String> params)
            throws IOException, SQLException {

        Preconditions.checkArgument(file != null && file.exists(), "Invalid SQL script file");

        return execute(file.toURI().toURL(), runner, params);
    }

    /**
     * Call to {@code execute(script, runner, null)}.
     *
     * @param script resource with SQL script to process
     * @param runner implementation for processing SQL script
     * @return true if the operation have been performed successfully and all SQL statements were done
     *         false otherwise
     * @throws IOException any error of file processing
     * @throws SQLException any database error in the query processing, error in command processing
     * @throws IllegalArgumentException invalid script parameter 'script' or 'runner'
     *
     * @see #execute(URL, SQLProcessor, Map) Complete documentation for content of script files
     */
    public static boolean execute(URL script, SQLProcessor runner)
            throws IOException, SQLException {

        return execute(script, runner, null);
    }

    /**
     * Execute (and process) SQL script from {@code script}.
     * Calls throw of these SQL processor (SQLProcessor) methods in scenarios when
     * they are occured in SQL script: executeSql, runCommand and logMessage.
     * <p>
     * Variables (keys of 'params' map) written as {keyName} in SQL statements
     * are replaced by their values.
     *
     * @param script resource with SQL script to process
     * @param runner implementation for processing SQL script
     * @param params Map for variables (optional)
     * @return true if the operation have been performed successfully and all SQL statements were done
     *         false otherwise
     * @throws IOException any error of file processing
     * @throws SQLException any database error in the query processing, error in command processing
     * @throws IllegalArgumentException invalid script parameter 'script' or 'runner'
     */
    public static boolean execute(URL script, SQLProcessor runner, Map<String, String> params)
            throws IOException, SQLException {

        if(script == null) {
            throw new IllegalArgumentException("Invalid SQL script resource: <no-file>");
        }
        if(runner == null) {
            throw new IllegalArgumentException("Missing SQL runner");
        }

        // An empty map is treated like null, which also avoids building a pattern with no
        // alternatives.
        ScriptParams scriptParams = (params != null && !params.isEmpty())
            ? new ScriptParams(params) : null;
        String queryDelimiter = SQL_DELIMITER;

        // The whole script is parsed before anything runs, so a parse-time exit or a read error
        // executes no statement at all. A statement left without a delimiter at the end of the
        // file is dropped.
        List<ScriptEntry> entries = Resources.readLines(script, Charsets.UTF_8,
                new ScriptParser(queryDelimiter, scriptParams));

        return processScriptEntries(entries, queryDelimiter, runner);
    }

    /**
     * Implementation of processing of all entries (coming from SQL script) by SQLProcessor.
     * Returns true if the operation was sucessful and the process of SQL script could
     * continue, otherwise false.
     *
     * @param entries all entries read from a SQL script file
     * @param queryDelimiter start value and next delimiters of SQL statements
     * @param runner implementation for processing SQL script
     * @return true if processing of all script entries can continue
     * @throws SQLException database error
     * @throws IOException any error of file processing
     */
    private static boolean processScriptEntries(List<ScriptEntry> entries, String queryDelimiter,
                                                SQLProcessor runner)
            throws SQLException, IOException {

        // The delimiter is replayed in file order, so each statement receives the delimiter that
        // was in force when it was parsed.
        for (ScriptEntry entry : entries) {
            boolean scriptContinue = true;

            switch (entry.type) {
                case SQL_DELIMITER:
                    queryDelimiter = entry.stmt;
                    break;
                case SQL_STATEMENT:
                    scriptContinue = runner.executeSql(entry.stmt, queryDelimiter);
                    break;
                case MESSAGE:
                    scriptContinue = runner.logMessage(entry.stmt);
                    break;
                case COMMAND:
                    scriptContinue = runner.runCommand(entry.stmt, entry.args);
                    break;
                default:
                    throw new UnsupportedOperationException("SQL script entry not supported: " + entry);
            }
            // A false from the runner stops processing at once; later entries are not delivered.
            if (!scriptContinue) {
                return false;
            }
        }

        return true;
    }
}
