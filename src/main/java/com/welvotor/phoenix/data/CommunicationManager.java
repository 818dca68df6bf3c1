package com.welvotor.phoenix.data;

import com.welvotor.comm.api.TSSystem;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * Changes in connection and reboot state are reported as property change events named in Events.
 */
public interface CommunicationManager {

    public final static String LOCK_SUCCESS_STATUS = "LOCK_OPERATION_SUCCEEDED";
    public final static String UNLOCK_SUCCESS_STATUS = "UNLOCK_OPERATION_SUCCEEDED";


    /**
     * NOT_CONNECTED is the type to expect when neither a system nor a file is attached.
     */
    public static enum ConnectionType {
        NOT_CONNECTED,
        CONNTYPE_IP,
        CONNTYPE_USB,
        CONNTYPE_FILE
    }

    public static class Events {
        public final static String SYSTEM_DISCOVERED = "SYSTEM_DISCOVERED";
        public final static String SYSTEM_CONNECTED = "SYSTEM_CONNECTED";
        public final static String SYSTEM_DISCONNECTED = "SYSTEM_DISCONNECTED";
        public final static String SYSTEM_LOST = "SYSTEM_LOST";
        public final static String SYSTEM_RECOVERED = "SYSTEM_RECOVERED";
        public final static String SYSTEM_INFO_CHANGED = "SYSTEM_INFO_CHANGED";
        public final static String SYSTEM_TYPE_CHANGED = "SYSTEM_TYPE_CHANGED";
        public final static String SYSTEM_DISCOVERY_METHOD_CHANGED = "SYSTEM_DISCOVERY_METHOD_CHANGED";
        public final static String SYSTEM_INVALID_CONNECTION = "SYSTEM_INVALID_CONNECTION";
        public final static String SYSTEM_CONNECTION_FAILED = "SYSTEM_CONNECTION_FAILED";
        public final static String SYSTEM_TIMEOUT = "SYSTEM_TIMEOUT";

        public final static String FILE_OPENED = "FILE_OPENED";
        public final static String FILE_CLOSED = "FILE_CLOSED";

        public final static String REBOOT_STARTED = "REBOOT_STARTED";
        public final static String REBOOT_FINISHED = "REBOOT_FINISHED";
    }

    /**
     * Enables system detection for this communication manager.
     */
    void enableAutoDiscovery();

    /**
     * Enables system detection for this communication manager with the supplied timeout.
     *
     * @param timeout The timeout to use.
     */
    void enableAutoDiscovery(Integer timeout);

    /**
     * Attempts to connect to a system at the given IP address and port number.</p>
     * May generate two events: SYSTEM_CONNECTED and SYSTEM_INVALID_CONNECTION
     * The SYSTEM_INVALID_CONNECTION event is generated when you attempt to connect to a system that doesn't exist
     *
     * @param ipAddress The IP address to connect to.
     * @param port The port to connect to.
     *
     * @return true if the connection succeeds
     */
    boolean connect(String ipAddress, int port);

    /**
     * Attempts to connect to a detected system.</p>
     * Generates a SYSTEM_INVALID_CONNECTION event when you attempt to connect to a system that doesn't exist
     *
     * @param system The system to connect to.
     */
    void connect(TSSystem system);

    /**
     * Attempts to connect to a file.
     *
     * @param file The file to connect to.
     *
     * @return true if the connection succeeds
     */
    boolean connect(File file);

    /**
     * Attempts to disconnect from a connected system/file.
     */
    void disconnect();

    /**
     * Returns the system's ID.
     *
     * @return The system ID.
     */
    long getSystemId();

    /**
     * Returns the connected system (if any).
     *
     * @return The connected system.
     */
    TSSystem getConnectedSystem();

    /**
     * The connected file (if any).
     *
     * @return The connected file.
     */
    File getConnectedFile();

    /**
     * Returns all detected systems
     *
     * @return map of detect systems
     */
    Map<Long, TSSystem> getDetectedSystems();

    /**
     * Returns the type of connection used for the connected system.
     *
     * @return The connection type.
     */
    ConnectionType getSystemConnectionType();

    String getSystemConnectionInfo();

    boolean isSystem();

    boolean isFile();

    boolean isConnected();

    /**
     * Lock and unlock report failure by throwing TSDataAccessException.
     */
    void lockSystem() throws TSDataAccessException;

    void unlockSystem() throws TSDataAccessException;

    DataManager getDataManager();

    /**
     * The reboot methods throw TSDataAccessException when the request cannot be carried out.
     * Progress is reported through REBOOT_STARTED and REBOOT_FINISHED.
     */
    void cancelReboot() throws TSDataAccessException;

    void rebootNow() throws TSDataAccessException;

    void rebootLockdown() throws TSDataAccessException;

    /**
     * The delay is given in minutes.
     */
    void rebootWhenIdle(int minutes) throws TSDataAccessException;

    void rebootAtTime(Date time) throws TSDataAccessException;

    public void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Registering with a name listens to that one event from Events. Registering without a name
     * listens to all of them.
     */
    public void addPropertyChangeListener(String property, PropertyChangeListener listener);

    public void removePropertyChangeListener(PropertyChangeListener listener);

    public void removePropertyChangeListener(String property, PropertyChangeListener listener);

    boolean isRebooting();

}
