-- Stands in for the target base that the target's own program makes: just the three tables that
-- the importer writes and reads. An empty base: sqlite3 base.sqlite < src/main/resources/schema.sql
CREATE TABLE prodgroups (id INTEGER PRIMARY KEY, name TEXT, sortind INTEGER, owner INTEGER);
CREATE TABLE products (id INTEGER PRIMARY KEY, name TEXT, proteins REAL, fat REAL,
    carbohydrates REAL, gi INTEGER, weight REAL, owner INTEGER, complex INTEGER, extra INTEGER);
CREATE TABLE composition (id INTEGER PRIMARY KEY, name TEXT, proteins REAL, fat REAL,
    carbohydrates REAL, gi INTEGER, weight REAL, owner INTEGER);
