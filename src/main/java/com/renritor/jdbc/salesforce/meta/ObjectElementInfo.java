/*
 * Defines the common view of one element of an object description: subclasses supply name, type,
 * size and reference data, and the base class derives the referenced table from them.
 * getReferencedTable takes the first entry of getReferenceTo as a table name and looks it up
 * through the connection's metadata, logging a warning when no such table is found.
 */
package com.renritor.jdbc.salesforce.meta;

import com.renritor.jdbc.salesforce.SalesForceConnection;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IDescribeSObjectResult;
import com.sforce.ws.ConnectionException;

import java.sql.SQLException;
import java.util.logging.Logger;

import org.jkiss.utils.ArrayUtils;

public abstract class ObjectElementInfo {
    private static final Logger log = Logger.getLogger(ObjectElementInfo.class.getName());

    /**
     * Package-visible so subclasses can read it; it may be null, since ObjectRecordExpressionInfo
     * passes null here.
     */
    final IDescribeSObjectResult sobject;

    public ObjectElementInfo(IDescribeSObjectResult sobject) {
        this.sobject = sobject;
    }

    public String getObjectName() {
        return sobject.getName();
    }

    public abstract String getName();
    public abstract String getLabel();

    public abstract FieldType getDataType();

    public abstract int getLength();

    public abstract int getByteLength();

    public abstract int getDigits();

    public abstract boolean isNillable();

    public abstract boolean isAutoIncrement();

    public abstract String getReferenceName();

    public abstract String[] getReferenceTo();

    public String getReferenceTableName() {
        String[] referenceTo = getReferenceTo();
        // Only the first target is used, so a reference listing {"A", "B"} yields "A"; a null or
        // empty array yields null.
        return ArrayUtils.isEmpty(referenceTo) ? null : referenceTo[0];
    }

    public abstract boolean isSimple();

    public IDescribeSObjectResult getReferencedTable(SalesForceConnection connection) throws SQLException, ConnectionException {
        final String refTableName = getReferenceTableName();
        if (refTableName == null) {
            return null;
        } else {
            // The result is null both when the element references nothing and when the name is
            // unknown; only the logged warning tells the second case apart.
            IDescribeSObjectResult tableInfo = connection.getMetaData().getTableInfo(refTableName);
            if (tableInfo == null) {
                log.warning("Table name '" + refTableName + "' not found");
            }
            return tableInfo;
        }
    }

}
