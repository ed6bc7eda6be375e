-- Example script for examples/RunScript.java, run with table=<name>
-- #message Creating the example table
-- #command use(dorrinia)
CREATE OR REPLACE TABLE {table} (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(50)
);
INSERT INTO {table} (name) VALUES ('first');
INSERT INTO {table} (name) VALUES ('second');  -- a second row
SELECT id, name FROM {table};
