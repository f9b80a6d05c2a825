package com.renritor.jdbc.base;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base JDBC driver: accepts URLs starting with its prefix and leaves opening the connection to
 * connectImpl.
 */
public abstract class BaseJdbcDriver implements Driver {

    private final String urlPrefix;
    private final int majorVersion;
    private final int minorVersion;

    protected BaseJdbcDriver(String urlPrefix, int majorVersion, int minorVersion) {
        this.urlPrefix = urlPrefix;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public abstract String getDriverIdentifier();

    protected abstract Connection connectImpl(String url, Properties info) throws SQLException;

    /**
     * Returns null for a URL of another driver, as DriverManager expects.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? connectImpl(url, info) : null;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(urlPrefix);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return majorVersion;
    }

    @Override
    public int getMinorVersion() {
        return minorVersion;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(getClass().getPackageName());
    }
}
