/*
 * Static helpers for the statement and result classes. They map Salesforce field types to
 * java.sql.Types codes, pick out system fields, look up field descriptions, and read a column's
 * value by walking a record along its dotted path.
 */
package com.renritor.jdbc.salesforce;

import com.renritor.jdbc.salesforce.meta.ObjectArrayFieldInfo;
import com.renritor.jdbc.salesforce.meta.ObjectElementInfo;
import com.renritor.jdbc.salesforce.meta.SFArray;
import com.renritor.jdbc.salesforce.meta.SFStruct;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IDescribeGlobalSObjectResult;
import com.sforce.soap.partner.IDescribeSObjectResult;
import com.sforce.soap.partner.IField;
import com.sforce.soap.partner.sobject.ISObject;
import com.sforce.ws.bind.XmlObject;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

import java.sql.Types;

public class SalesForceUtils {
    /**
     * A null type, as for expression and aggregate columns, maps to VARCHAR. Compound types such
     * as address and location also map to VARCHAR, multipicklist and anyType to ARRAY,
     * complexvalue to STRUCT, and any type not listed to VARCHAR.
     */
    public static int getFieldDataType(FieldType field) {
        if (field == null) {
            return Types.VARCHAR;
        }
        switch (field) {
            case id:
                return Types.ROWID;
            case _boolean:
                return Types.BOOLEAN;
            case date:
                return Types.DATE;
            case datetime:
                return Types.TIMESTAMP;
            case time:
                return Types.TIME;
            case string:
            case textarea:
            case phone:
            case address:
            case email:
            case location:
            case url:
            case json:
                return Types.VARCHAR;
            case _int:
                return Types.INTEGER;
            case _long:
                return Types.BIGINT;
            case _double:
                return Types.DOUBLE;
            case currency:
                return Types.NUMERIC;
            case reference:
                return Types.VARCHAR;
            // Complex
            case picklist:
                return Types.VARCHAR;
            case multipicklist:
                return Types.ARRAY;
            case complexvalue:
                return Types.STRUCT;
            case anyType:
                return Types.ARRAY;
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * True for the object type element and for an Id whose value is null; an Id holding a value is
     * an ordinary column.
     */
    public static boolean isSystemField(ISObject object, String fieldName) {
        if (!fieldName.equals(SalesForceConstants.TYPE_COLUMN_NAME) && (!fieldName.equals(SalesForceConstants.ID_COLUMN_NAME) || object.getSObjectField(fieldName) != null)) {
            return false;
        }
        return true;
    }

    /**
     * A nested record becomes a struct tied to its parent row; any other value passes through as
     * is.
     */
    public static Object makeJdbcValue(@NotNull ISObject object, @Nullable Object value) {
        if (value instanceof ISObject) {
            return new SFStruct(object, (ISObject) value);
        } else {
            return value;
        }
    }

    /**
     * Linear, case-sensitive scan of the described fields; returns null when none matches.
     */
    public static IField findField(@NotNull IDescribeSObjectResult tableInfo, @NotNull String fieldName) {
        for (IField f : tableInfo.getFields()) {
            if (f.getName().equals(fieldName)) {
                return f;
            }
        }
        return null;
    }

    /**
     * For the path Rel.Field, this calls getChild("Rel") and then getChild("Field"), and returns
     * null as soon as a step finds nothing. An array field wraps the node it reached, even a null
     * one, in SFArray instead of returning its value. A record that is not an XmlObject is read
     * only by the field's top-level name.
     */
    public static Object readFieldValue(SalesForceConnection connection, ISObject object, ObjectElementInfo field, String path) {
        if (object instanceof XmlObject) {
            XmlObject current = (XmlObject) object;
            for (String segment : path.split("\\.")) {
                if (current == null) {
                    return null;
                }
                current = current.getChild(segment);
            }
            if (field instanceof ObjectArrayFieldInfo) {
                return new SFArray(((ObjectArrayFieldInfo)field).getObject(), current);
            }
            return current != null ? current.getValue() : null;
        } else {
            return object.getSObjectField(field.getName());
        }
    }

    /**
     * Interfaces and objects with subtypes are reported as ABSTRACT_TABLE, all others as TABLE.
     */
    public static String getTableType(IDescribeGlobalSObjectResult object) {
        if (object.isIsInterface() || object.isHasSubtypes()) {
            return "ABSTRACT_TABLE";
        } else {
            return "TABLE";
        }
    }

    public static boolean isShowFlatStructures(SalesForceConnection connection) {
        // Always use "nested" structures.
        return false;
    }

}
