package com.welvotor.phoenix.data;

import com.welvotor.phoenix.data.accesstypes.BooleanDataAccessType;
import com.welvotor.phoenix.data.accesstypes.DateDataAccessType;
import com.welvotor.phoenix.data.accesstypes.DateListDataAccessType;
import com.welvotor.phoenix.data.accesstypes.IntegerDataAccessType;
import com.welvotor.phoenix.data.accesstypes.NegatedBooleanDataAccessType;
import com.welvotor.phoenix.data.accesstypes.NullableIntegerDataAccessType;
import com.welvotor.phoenix.data.accesstypes.StringDataAccessType;
import com.welvotor.phoenix.data.accesstypes.StringListDataAccessType;
import com.welvotor.phoenix.data.accesstypes.TimeDataAccessType;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts between the string form used by the system and a typed value used by the application.
 * DataAccessTypeProvider picks one of these for each path.
 */
public abstract class DataAccessType<T> {

    /**
     * One logger is shared by every subclass.
     */
    protected static Log logger = LogFactory.getLog(DataAccessType.class);

    /**
     * Translates string data from the system into a type suitable for use in the application.
     * @param path The data path
     * @param dataString The data as a string from the system
     * @return The data as Data type suitable for use in the application.
     */
    public abstract T translateValueForModel(String path, String dataString);

    /**
     * Translates an application data type into a string for use in the system.
     * @param path The data path.
     * @param data The data as Data type suitable for use in the application.
     * @return The data as a string for use in the system.
     */
    public abstract String translateValueForDB(String path, T data);

    /**
     * These shared instances are not final, so assigning one replaces it for every caller.
     */
    public static DataAccessType<String> STRING = new StringDataAccessType();
    public static DataAccessType<List<String>> STRING_LIST = new StringListDataAccessType();
    public static DataAccessType<Integer> INTEGER = new IntegerDataAccessType();
    /**
     * INTEGER and NULLABLE_INTEGER have the same type and differ only in their conversion. The
     * same holds for DATE and TIME.
     */
    public static DataAccessType<Integer> NULLABLE_INTEGER = new NullableIntegerDataAccessType();
    public static DataAccessType<Boolean> BOOLEAN = new BooleanDataAccessType();
    public static DataAccessType<Boolean> NEGATED_BOOLEAN = new NegatedBooleanDataAccessType();
    public static DataAccessType<Date> DATE = new DateDataAccessType();
    public static DataAccessType<List<Date>> DATE_LIST = new DateListDataAccessType();
    public static DataAccessType<Date> TIME = new TimeDataAccessType();
}
