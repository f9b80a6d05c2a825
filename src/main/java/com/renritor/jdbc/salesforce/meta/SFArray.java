/*
 * Wraps a relationship query result as a JDBC Array whose items are per-record attribute maps. The
 * constructor walks each child record, drops system fields, keeps plain values under their field
 * name and flattens nested elements through fetchValue into dotted keys. getArray returns the
 * built array and its ranged forms copy slices, while every result-set form throws
 * SQLFeatureNotSupportedException. The base type is reported as STRUCT, named after the described
 * table.
 */
package com.renritor.jdbc.salesforce.meta;

import com.renritor.jdbc.salesforce.SalesForceConstants;
import com.renritor.jdbc.salesforce.SalesForceUtils;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IDescribeSObjectResult;
import com.sforce.soap.partner.sobject.ISObject;
import com.sforce.ws.bind.XmlObject;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.utils.Pair;

public class SFArray implements Array {

    /**
     * Read only by getBaseTypeName.
     */
    private final IDescribeSObjectResult tableInfo;

    /**
     * One LinkedHashMap per record, in record order, each keeping its fields in the order they
     * were read.
     */
    private final Object[] arrayItems;

    public SFArray(IDescribeSObjectResult tableInfo, XmlObject object) {
        this.tableInfo = tableInfo;

        List<Object> items = new ArrayList<>();
        // Walks only the children named by OBJECT_ATTR_RECORDS; an object with none gives an empty
        // array.
        for (Iterator<XmlObject> recordIter = object.getChildren(SalesForceConstants.OBJECT_ATTR_RECORDS); recordIter.hasNext(); ) {
            XmlObject rd = recordIter.next();
            Map<String, Object> attributes = new LinkedHashMap<>();

            // Add record fields
            for (Iterator<XmlObject> children = rd.getChildren(); children.hasNext(); ) {
                final XmlObject child = children.next();
                final String name = child.getName().getLocalPart();

                // Skip all standard fields
                if (SalesForceUtils.isSystemField((ISObject) rd, name)) {
                    continue;
                }

                final Object value = child.getValue();
                // Leaves and valued elements are stored as they are, even a null leaf; only an
                // element with children and no value is expanded, so a lookup Owner holding Name
                // becomes the key Owner.Name.
                if (!child.hasChildren() || value != null) {
                    attributes.put(name, value);
                } else {
                    attributes.putAll(fetchValue(child, name));
                }
            }

            items.add(attributes);
        }

        arrayItems = items.toArray();
    }

    /**
     * Flattens a subtree into dotted paths with an explicit stack instead of recursion. A node
     * with children and no value is pushed with its path and expanded later, and anything else is
     * stored, so Owner > Manager > Name gives Owner.Manager.Name. Nested nodes are expanded after
     * all their siblings, the last pushed first, which sets the map order; an equal path
     * overwrites the earlier value.
     */
    private Map<String, Object> fetchValue(XmlObject root, String rootPath) {
        Map<String, Object> values = new LinkedHashMap<>();

        Deque<Pair<XmlObject, String>> stack = new ArrayDeque<>();
        stack.push(Pair.of(root, rootPath));

        while (!stack.isEmpty()) {
            final Pair<XmlObject, String> pair = stack.pop();
            final XmlObject node = pair.getFirst();
            final String path = pair.getSecond();

            node.getChildren().forEachRemaining(child -> {
                String key = child.getName().getLocalPart();
                if (SalesForceConstants.TYPE_COLUMN_NAME.equals(key) || SalesForceConstants.SYSTEM_FIELD_NAMES.contains(key)) {
                    return;
                }
                // Without this, an empty Id element would be stored as a null entry.
                if (SalesForceConstants.ID_COLUMN_NAME.equals(key) && child.getValue() == null) {
                    return;
                }
                String fullPath = path + "." + key;
                Object value = child.getValue();
                if (value == null && child.hasChildren()) {
                    // Put path
                    stack.push(Pair.of(child, fullPath));
                } else {
                    // Put attribute
                    values.put(fullPath, value);
                }
            });
        }

        return values;
    }

    @Override
    public String getBaseTypeName() throws SQLException {
        return tableInfo.getName();
    }

    @Override
    public int getBaseType() throws SQLException {
        return Types.STRUCT;
    }

    @Override
    public Object getArray() throws SQLException {
        return arrayItems;
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        // The type map is ignored and the internal array itself is returned, so changes made by
        // the caller show up in later calls.
        return arrayItems;
    }

    @Override
    public Object getArray(long index, int count) throws SQLException {
        // The index is one-based, as JDBC has it, and cast to int. copyOfRange pads with nulls past
        // the end. It throws when the index is below 1 or beyond the length plus one, or when count
        // is negative.
        return Arrays.copyOfRange(arrayItems, (int) index - 1, (int) index - 1 + count);
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        // Same one-based slicing as the two-argument form; the type map is ignored.
        return Arrays.copyOfRange(arrayItems, (int) index - 1, (int) index - 1 + count);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        // createResultSet always throws, so the unranged forms are unsupported as well.
        return createResultSet();
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        return createResultSet();
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    public void free() throws SQLException {
    }

    private ResultSet createResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Struct view over an attribute map: the SQL type name is the combobox type string, and
     * getAttributes returns the map's values in insertion order, while the mapped form returns an
     * empty array.
     */
    public class ArrayItem implements Struct {

        private final Map<String, Object> attrValues;

        public ArrayItem(Map<String, Object> attrValues) {
            this.attrValues = attrValues;
        }

        @Override
        public String getSQLTypeName() {
            return FieldType.combobox.toString();
        }

        @Override
        public Object[] getAttributes() {
            return attrValues.values().toArray(new Object[0]);
        }

        @Override
        public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
            return new Object[0];
        }

        @Override
        public String toString() {
            return getSQLTypeName() + "{ " + Arrays.toString(getAttributes()) +  " }";
        }
    }
}
