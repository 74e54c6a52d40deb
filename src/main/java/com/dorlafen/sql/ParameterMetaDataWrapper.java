/*
 * Wraps a ParameterMetaData so that every call goes to the wrapped object. Any SQLException it
 * throws is first passed to the ConnectionWrapper's reportError and then rethrown unchanged.
 * Instances come only from the package-level wrap factory, since the constructor is private.
 */
package com.dorlafen.sql;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class ParameterMetaDataWrapper
    implements ParameterMetaData
{

    /**
     * This wrapped metadata answers every call.
     */
    private ParameterMetaData delegate;

    /**
     * It receives each SQLException before that exception is rethrown to the caller.
     */
    private ConnectionWrapper errorHandler;

    /**
     * The result is typed as the plain interface, so callers in this package don't depend on the
     * wrapper class.
     */
    static ParameterMetaData wrap(ParameterMetaData parametermetadata, ConnectionWrapper connection)
    {
        return new ParameterMetaDataWrapper(parametermetadata, connection);
    }

    private ParameterMetaDataWrapper(ParameterMetaData parametermetadata, ConnectionWrapper connection)
    {
        delegate = parametermetadata;
        errorHandler = connection;
    }

    /**
     * This is the single place where failures are forwarded. Each method calls it inside its catch
     * block before rethrowing, so the caller still gets the original exception object.
     */
    protected void report(SQLException sqlexception)
    {
        errorHandler.reportError(sqlexception);
    }

    /**
     * Parameter indexes are passed through unchanged, so their valid range is whatever the wrapped
     * object accepts.
     */
    public int isNullable(int i)
        throws SQLException
    {
        try
        {
            return delegate.isNullable(i);
        }
        catch(SQLException sqlexception)
        {
            report(sqlexception);
            throw sqlexception;
        }
    }

    public boolean isSigned(int i)
        throws SQLException
    {
        try
        {
            return delegate.isSigned(i);
        }
        catch(SQLException sqlexception)
        {
            report(sqlexception);
            throw sqlexception;
        }
    }

    public int getPrecision(int i)
        throws SQLException
    {
        try
        {
            return delegate.getPrecision(i);
        }
        catch(SQLException sqlexception)
        {
            report(sqlexception);
            throw sqlexception;
        }
    }

    public int getScale(int i)
        throws SQLException
    {
        try
        {
            return delegate.getScale(i);
        }
        catch(SQLException sqlexception)
        {
            report(sqlexception);
            throw sqlexception;
        }
    }

    public int getParameterCount()
        throws SQLException
    {
        try
        {
            return delegate.getParameterCount();
        }
        catch(SQLException sqlexception)
        {
            report(sqlexception);
            throw sqlexception;
        }
    }

    public int getParameterType(int i)
        throws SQLException
    {
        try
        {
            return delegate.getParameterType(i);
        }
        catch(SQLException sqlexception)
        {
            report(sqlexception);
            throw sqlexception;
        }
    }

    public String getParameterTypeName(int i)
        throws SQLException
    {
        try
        {
            return delegate.getParameterTypeName(i);
        }
        catch(SQLException sqlexception)
        {
            report(sqlexception);
            throw sqlexception;
        }
    }

    public String getParameterClassName(int i)
        throws SQLException
    {
        try
        {
            return delegate.getParameterClassName(i);
        }
        catch(SQLException sqlexception)
        {
            report(sqlexception);
            throw sqlexception;
        }
    }

    public int getParameterMode(int i)
        throws SQLException
    {
        try
        {
            return delegate.getParameterMode(i);
        }
        catch(SQLException sqlexception)
        {
            report(sqlexception);
            throw sqlexception;
        }
    }

    /**
     * Unwrapping is delegated too, so the answer concerns the wrapped object rather than this
     * wrapper.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            return delegate.unwrap(iface);
        } catch (SQLException sqlexception) {
            report(sqlexception);
            throw sqlexception;
        }
    }

    /**
     * The answer describes the wrapped object, and any error is reported before it is rethrown.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try {
            return delegate.isWrapperFor(iface);
        } catch (SQLException sqlexception) {
            report(sqlexception);
            throw sqlexception;
        }
    }
}
