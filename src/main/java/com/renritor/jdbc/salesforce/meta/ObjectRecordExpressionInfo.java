/*
 * Describes a value that belongs to no object description, named by an attribute and typed from
 * one sample value. The owning description is null, so getObjectName is overridden to return null
 * instead of reading it. The reference list is empty, so the inherited getReferenceTableName
 * returns null and getReferencedTable does no lookup.
 */
package com.renritor.jdbc.salesforce.meta;

import com.sforce.soap.partner.FieldType;

public class ObjectRecordExpressionInfo extends ObjectElementInfo {

    private final String attrName;
    private final Object sampleValue;

    public ObjectRecordExpressionInfo(String attrName, Object fieldValue) {
        super(null);
        this.attrName = attrName;
        this.sampleValue = fieldValue;
    }

    @Override
    public String getObjectName() {
        return null;
    }

    @Override
    public String getName() {
        return attrName;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public FieldType getDataType() {
        // The type is chosen from the sample's runtime class alone: a String gives string and an
        // Integer 42 gives _int, while null or any unlisted class, such as a Float, falls back to
        // anyType.
        if (sampleValue instanceof CharSequence) {
            return FieldType.string;
        } else if (sampleValue instanceof Boolean) {
            return FieldType._boolean;
        } else if (sampleValue instanceof Long) {
            return FieldType._long;
        } else if (sampleValue instanceof Integer) {
            return FieldType._int;
        } else if (sampleValue instanceof Double) {
            return FieldType._double;
        }
        return FieldType.anyType;
    }

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public int getByteLength() {
        return 0;
    }

    @Override
    public int getDigits() {
        return 0;
    }

    @Override
    public boolean isNillable() {
        return false;
    }

    @Override
    public boolean isAutoIncrement() {
        return false;
    }

    @Override
    public String getReferenceName() {
        return null;
    }

    @Override
    public String[] getReferenceTo() {
        return new String[0];
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    @Override
    public String toString() {
        return attrName;
    }

}
