/*
 * Holds the ordered columns of a query's tabular results. Each Field pairs a column name and a
 * Type with a function that reads its value from a FileRevision. The parser adds fields by name
 * through add, other code adds them directly through addField, and SearchResults reads them by
 * index through getField.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.FileRevision;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The "return" clause of an EyeQL query: the columns of its tabular results.
 */
public class ReturnClause {
    /**
     * Each type corresponds to one ResultRow getter: STRING to getString, DATE to getDate, INTEGER
     * to getInt, STRING_ARRAY to getStringArray and MAP_ARRAY to getMapArray.
     */
    public enum Type { STRING, DATE, INTEGER, STRING_ARRAY, MAP_ARRAY }

    /** A column: its name, its type and how it is read from a revision. */
    public static class Field {
        private final String columnName;
        private final Type type;
        private final Function<FileRevision, Object> value;

        Field(String columnName, Type type, Function<FileRevision, Object> value) {
            this.columnName = columnName;
            this.type = type;
            this.value = value;
        }

        public String getColumnName() {
            return columnName;
        }

        public Type getType() {
            return type;
        }

        public Object valueOf(FileRevision revision) {
            return value.apply(revision);
        }
    }

    /** The number of revisions selected. */
    public static class CountRevisionsField extends Field {
        public CountRevisionsField() {
            // Every revision gives the value 1 in this column.
            super("count", Type.INTEGER, r -> 1);
        }
    }

    private final List<Field> fields = new ArrayList<Field>();

    /**
     * Accepts any field, duplicates included. Columns keep the order they were added in, which is
     * the index getField uses.
     */
    public void addField(Field field) {
        fields.add(field);
    }

    /** Adds the named field; false when EyeQL has no such field. */
    boolean add(String name) {
        Field f;
        switch (name) {
            case "path": f = new Field(name, Type.STRING, r -> r.getPath().getPath()); break;
            case "revision": f = new Field(name, Type.STRING, FileRevision::getRevision); break;
            case "author": f = new Field(name, Type.STRING, FileRevision::getAuthor); break;
            case "comment": f = new Field(name, Type.STRING, FileRevision::getComment); break;
            case "csid": f = new Field(name, Type.STRING, FileRevision::getChangeSetId); break;
            case "branch": f = new Field(name, Type.STRING, FileRevision::getBranch); break;
            // The revision's date is taken as epoch milliseconds: 0 becomes 1970-01-01T00:00:00Z.
            case "date": f = new Field(name, Type.DATE, r -> Instant.ofEpochMilli(r.getDate())); break;
            case "totalLines": f = new Field(name, Type.INTEGER, FileRevision::getLineCount); break;
            case "linesAdded": f = new Field(name, Type.INTEGER, FileRevision::getLinesAdded); break;
            case "linesRemoved": f = new Field(name, Type.INTEGER, FileRevision::getLinesRemoved); break;
            // Copies the tags into a new array each time the value is read.
            case "tags": f = new Field(name, Type.STRING_ARRAY, r -> r.getTags().toArray(new String[0])); break;
            default: return false;
        }
        fields.add(f);
        return true;
    }

    public int numFields() {
        return fields.size();
    }

    public Field getField(int i) {
        return fields.get(i);
    }
}
