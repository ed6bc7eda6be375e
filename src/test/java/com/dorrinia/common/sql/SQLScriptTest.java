/*
 * Tests SQLScript.execute by writing small scripts into a temporary directory and running them
 * against Recorder. Recorder logs each callback it receives as a tagged string and returns one
 * fixed answer. The expected lists show how a script is parsed: variable substitution in braces,
 * dropped comments, directive comments, DELIMITER switching, and the exact text and delimiter
 * handed on. Other tests check that a false answer stops the run, that exitnow aborts it, and that
 * bad arguments are rejected.
 */
package com.dorrinia.common.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLScriptTest {

    /**
     * JUnit creates a new directory for each test and removes it afterwards, so script() can
     * always reuse the name script.sql.
     */
    @TempDir
    Path dir;

    /**
     * The caller's part: records every entry it receives and answers with {@code answer}.
     */
    private static class Recorder implements SQLProcessor {

        final List<String> received = new ArrayList<>();
        final boolean answer;

        Recorder(boolean answer) {
            this.answer = answer;
        }

        @Override
        public boolean executeSql(String sql, String delimiter) {
            received.add("sql:" + sql + "|" + delimiter);
            // All three callbacks return the same answer, so a false Recorder stops the script at
            // its first entry of any kind.
            return answer;
        }

        @Override
        public boolean logMessage(String message) {
            received.add("msg:" + message);
            return answer;
        }

        @Override
        public boolean runCommand(String name, String args) {
            received.add("cmd:" + name + "|" + args);
            return answer;
        }
    }

    private File script(String... lines) throws IOException {
        // Files.write ends each given line with the line separator, which produces a multi-line
        // script file.
        return Files.write(dir.resolve("script.sql"), List.of(lines)).toFile();
    }

    @Test
    void handsEveryEntryToProcessorInOrder() throws Exception {
        File file = script(
                "-- plain comment",
                "CREATE TABLE {table} (",
                "    id INT  -- the key",
                ");",
                "-- #message Table created",
                "-- #log logged",
                "--",
                "DELIMITER $$",
                "CREATE PROCEDURE p()",
                "BEGIN",
                "    SELECT 1;",
                "END$$",
                "DELIMITER ;",
                "-- #command saveStates(t1,t2)",
                "-- #cmd resetCache",
                "INSERT INTO {table} VALUES (1);");
        Recorder recorder = new Recorder(true);

        assertTrue(SQLScript.execute(file, recorder, Map.of("table", "items")));
        // Continuation lines arrive joined by newline plus two spaces, with trailing "-- ..."
        // comments removed and the end delimiter cut off. Bare "--" lines and plain comments
        // produce nothing, while #message and #log both become messages. Under DELIMITER $$ the
        // inner ";" stays in the text and the delimiter is reported as $$. #command and #cmd both
        // become commands, with the text inside the parentheses as args, or null when there are
        // none. {table} is replaced by "items" from the map.
        assertEquals(List.of(
                "sql:CREATE TABLE items (\n  id INT\n  )|;",
                "msg:Table created",
                "msg:logged",
                "sql:CREATE PROCEDURE p()\n  BEGIN\n  SELECT 1;\n  END|$$",
                "cmd:saveStates|t1,t2",
                "cmd:resetCache|null",
                "sql:INSERT INTO items VALUES (1)|;"), recorder.received);
    }

    @Test
    void processorAnsweringFalseStopsScript() throws Exception {
        Recorder recorder = new Recorder(false);

        // This overload takes no variables; only the first statement is received, because its
        // false answer ends the run.
        assertFalse(SQLScript.execute(script("SELECT 1;", "SELECT 2;"), recorder));
        assertEquals(List.of("sql:SELECT 1|;"), recorder.received);
    }

    @Test
    void exitNowThrowsBeforeAnyStatementRuns() throws Exception {
        File file = script("SELECT 1;", "-- #exitnow table missing", "SELECT 2;");
        Recorder recorder = new Recorder(true);

        // The exitnow directive comes after "SELECT 1", yet nothing reaches the processor, so the
        // whole file is read before any entry is handed on.
        assertThrows(IOException.class, () -> SQLScript.execute(file, recorder));
        assertEquals(List.of(), recorder.received);
    }

    @Test
    void rejectsMissingFileNullUrlAndNullProcessor() throws Exception {
        File file = script("SELECT 1;");
        Recorder recorder = new Recorder(true);

        // A file that does not exist is rejected as an illegal argument, not reported as an
        // IOException.
        assertThrows(IllegalArgumentException.class,
                () -> SQLScript.execute(dir.resolve("missing.sql").toFile(), recorder));
        assertThrows(IllegalArgumentException.class, () -> SQLScript.execute((URL) null, recorder));
        assertThrows(IllegalArgumentException.class, () -> SQLScript.execute(file, null));
    }
}
