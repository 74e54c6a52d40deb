package com.dorlafen.sql;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * The JNDI object factory that DorlafenDataSource.getReference names: it rebuilds a data source,
 * or a connection pool data source, from the Reference its getReference made.
 */
public class DorlafenObjectFactory implements ObjectFactory {

    /**
     * @return the data source of the Reference's class, or null for an object that is not a
     *         Reference to one of them, so that JNDI can try other factories
     */
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
            throws Exception {
        if (!(obj instanceof Reference)) {
            return null;
        }
        Reference ref = (Reference) obj;
        // Class names are compared exactly, so each Reference is rebuilt as the very class that
        // made it, never as its superclass.
        if (DorlafenConnectionPoolDataSource.class.getName().equals(ref.getClassName())) {
            return new DorlafenConnectionPoolDataSource(ref);
        }
        if (DorlafenDataSource.class.getName().equals(ref.getClassName())) {
            return new DorlafenDataSource(ref);
        }
        return null;
    }
}
