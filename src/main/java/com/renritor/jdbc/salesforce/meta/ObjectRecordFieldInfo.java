/*
 * Exposes a field of an object under a separate attribute name while every other accessor still
 * reads the wrapped field; because the reference name goes through getName, it uses the attribute
 * name as well.
 */
package com.renritor.jdbc.salesforce.meta;

import com.sforce.soap.partner.IDescribeSObjectResult;
import com.sforce.soap.partner.IField;

public class ObjectRecordFieldInfo extends ObjectFieldInfo {

    private final String attrName;

    public ObjectRecordFieldInfo(IDescribeSObjectResult sobject, IField field, String attrName) {
        super(sobject, field);
        this.attrName = attrName;
    }

    @Override
    public String getName() {
        return attrName;
    }

    @Override
    public String toString() {
        return sobject.getName() + "->" + attrName;
    }

}
