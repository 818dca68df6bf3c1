package com.welvotor.phoenix.data;

/**
 * An object that provides a data access type for a given path.
 * Used to translate values that come from the DB into Java objects.
 */
public interface DataAccessTypeProvider {

    /**
     * Returns the converter used to turn a database string at this path into a Java value.
     */
    DataAccessType<?> getDataAccessTypeForPath(String path);
}
