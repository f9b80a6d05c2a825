/*
 * Describes a child relationship of an object as a non-simple element named by the relationship
 * name, which refers to the child object through the identifier column. The single reference
 * target is the child object name, so getReferenceTableName yields that child and
 * getReferencedTable looks up its description. The type is anyType, all sizes and flags are zero
 * or false, and the label is null.
 */
package com.renritor.jdbc.salesforce.meta;

import com.renritor.jdbc.salesforce.SalesForceConstants;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IChildRelationship;
import com.sforce.soap.partner.IDescribeSObjectResult;

public class ObjectRelationInfo extends ObjectElementInfo {

    private final IChildRelationship relationship;

    public ObjectRelationInfo(IDescribeSObjectResult sobject, IChildRelationship relationship) {
        super(sobject);
        this.relationship = relationship;
    }

    @Override
    public String getName() {
        return relationship.getRelationshipName();
    }

    @Override
    public String getLabel() {
        return null;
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
        return SalesForceConstants.ID_COLUMN_NAME;
    }

    @Override
    public String[] getReferenceTo() {
        return new String[] { relationship.getChildSObject() };
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    @Override
    public String toString() {
        // Shows the owner and child object names rather than the relationship name, so two
        // relationships to the same child print alike.
        return sobject.getName() + "::" + relationship.getChildSObject();
    }

}
