/*
 * Builds a JDBC Struct from an object's non-system fields, converting each value with
 * SalesForceUtils.makeJdbcValue and keeping field order in a linked map. When the object carries a
 * records field that is itself an ISObject, the fields are read from that value instead. The SQL
 * type name comes from the object passed in. getAttributes returns values only, and the mapped
 * form returns an empty array.
 */
package com.renritor.jdbc.salesforce.meta;

import com.renritor.jdbc.salesforce.SalesForceConstants;
import com.renritor.jdbc.salesforce.SalesForceUtils;
import com.sforce.soap.partner.sobject.ISObject;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.XmlObject;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Struct built from the non-system fields of a SalesForce object.
 */
public class SFStruct implements Struct {

    private ISObject owner;
    private ISObject object;

    private final Map<String, Object> attrValues = new LinkedHashMap<>();

    public SFStruct(ISObject owner, ISObject object) {
        this.owner = owner;
        this.object = object;

        // Reassigns only the local parameter; the field keeps the original object, so
        // getSQLTypeName reports the outer type while the attributes come from the records value.
        Object records = object.getSObjectField(SalesForceConstants.OBJECT_ATTR_RECORDS);
        if (records instanceof ISObject) {
            object = (ISObject) records;
        }

        // Only an SObject can be walked as XML; any other ISObject leaves the struct with no
        // attributes.
        if (object instanceof SObject) {
            for (Iterator<XmlObject> fi = ((SObject) object).getChildren(); fi.hasNext(); ) {
                final XmlObject fieldXml = fi.next();
                final String fieldName = fieldXml.getName().getLocalPart();
                if (SalesForceUtils.isSystemField(object, fieldName)) {
                    continue;
                }
                Object value = SalesForceUtils.makeJdbcValue(object, object.getSObjectField(fieldName));

                attrValues.put(fieldName, value);
            }
        }
    }

    @Override
    public String getSQLTypeName() {
        return object.getType();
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
