/*
 * Adapts one field description of an object to the element interface by delegating each accessor
 * to the wrapped IField, with auto-number reported as auto-increment. The field serves as its own
 * reference name and is simple, i.e. a scalar column; getField exposes the raw description for
 * callers that need more than the shared accessors.
 */
package com.renritor.jdbc.salesforce.meta;

import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IDescribeSObjectResult;
import com.sforce.soap.partner.IField;

public class ObjectFieldInfo extends ObjectElementInfo {

    private final IField field;

    public ObjectFieldInfo(IDescribeSObjectResult sobject, IField field) {
        super(sobject);
        this.field = field;
    }

    public IField getField() {
        return field;
    }

    @Override
    public String getName() {
        return field.getName();
    }

    @Override
    public String getLabel() {
        return field.getLabel();
    }

    @Override
    public FieldType getDataType() {
        return field.getType();
    }

    @Override
    public int getLength() {
        return field.getLength();
    }

    @Override
    public int getByteLength() {
        return field.getByteLength();
    }

    @Override
    public int getDigits() {
        return field.getDigits();
    }

    @Override
    public boolean isNillable() {
        return field.isNillable();
    }

    @Override
    public boolean isAutoIncrement() {
        return field.isAutoNumber();
    }

    @Override
    public String getReferenceName() {
        // Goes through getName, so a subclass that overrides the name, as ObjectRecordFieldInfo
        // does, changes the reference name too.
        return getName();
    }

    @Override
    public String[] getReferenceTo() {
        return field.getReferenceTo();
    }

    @Override
    public String toString() {
        // Prints owner and field joined by "::", e.g. object O with field F gives "O::F".
        return sobject.getName() + "::" + getName();
    }

    @Override
    public boolean isSimple() {
        return true;
    }

}
