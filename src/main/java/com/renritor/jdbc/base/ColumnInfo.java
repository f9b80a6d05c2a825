package com.renritor.jdbc.base;

import java.sql.JDBCType;
import java.util.function.Function;

/**
 * One column of a cached result set: its description and the reader that takes its value from a
 * row object.
 */
public class ColumnInfo<OBJECT_TYPE> {

    public final String tableName;
    public final String name;
    public final String label;
    public final int type;
    public final String typeName;
    public final Function<OBJECT_TYPE, Object> reader;

    public ColumnInfo(String tableName, String name, String label, int type, String typeName, Function<OBJECT_TYPE, Object> reader) {
        this.tableName = tableName;
        this.name = name;
        this.label = label;
        this.type = type;
        this.typeName = typeName;
        this.reader = reader;
    }

    /**
     * The label is the name and the type name comes from JDBCType, e.g. "VARCHAR" for Types.VARCHAR.
     */
    public ColumnInfo(String name, String tableName, int type, Function<OBJECT_TYPE, Object> reader) {
        this(tableName, name, name, type, JDBCType.valueOf(type).getName(), reader);
    }
}
