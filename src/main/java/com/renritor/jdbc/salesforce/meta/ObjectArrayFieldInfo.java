/*
 * Presents a child relationship as an element of the owning object's metadata. Name and reference
 * data are read through the wrapped ObjectRelationInfo, and so is the label, which that class
 * returns as null. The type is fixed at anyType, and every size, digit and flag method returns
 * zero or false. isSimple is false, marking a non-scalar element, and getObject exposes the owning
 * object description given to the constructor.
 */
package com.renritor.jdbc.salesforce.meta;

import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IDescribeSObjectResult;

public class ObjectArrayFieldInfo extends ObjectElementInfo {

    private final ObjectRelationInfo arrayField;

    public ObjectArrayFieldInfo(IDescribeSObjectResult sobject, ObjectRelationInfo arrayField) {
        super(sobject);
        this.arrayField = arrayField;
    }

    @Override
    public String getName() {
        return arrayField.getName();
    }

    @Override
    public String getLabel() {
        return arrayField.getLabel();
    }

    @Override
    public FieldType getDataType() {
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
        return arrayField.getReferenceName();
    }

    @Override
    public String[] getReferenceTo() {
        return arrayField.getReferenceTo();
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    public IDescribeSObjectResult getObject() {
        return sobject;
    }

}
