/*
 * Declares operations for credentials, sessions, reading and writing data by path, entry or bunch,
 * committing, running commands, file transfers and file-system locking, plus property change
 * listener registration.
 */
package com.welvotor.phoenix.data;

import com.welvotor.phoenix.data.impl.AsyncCommandEntry;
import com.welvotor.phoenix.data.impl.CommandBunch;
import com.welvotor.phoenix.data.impl.CommandEntry;
import com.welvotor.phoenix.data.impl.DataBunch;
import com.welvotor.phoenix.data.impl.DataEntry;
import com.welvotor.phoenix.data.impl.FileTransferBunch;
import com.welvotor.phoenix.data.impl.FileTransferEntry;

import java.beans.PropertyChangeListener;
import java.io.File;

public interface DataManager {

    /**
     * Session, commit, read, write, command, lock and transfer methods report failure through the
     * checked TSDataAccessException, while credentials, dirty state, timeout reset and listener
     * methods declare none.
     */
    public void clearCredentials();

    public void setCredentials(String user, String password);

    public void openSession() throws TSDataAccessException;

    public void closeSession(boolean promptOnFailure) throws TSDataAccessException;

    public void commit() throws TSDataAccessException;

    /**
     * A path in gives a String back, while the overloads below take an entry or bunch and return
     * that same type, so callers keep working with the shape they passed.
     */
    public String get(String path) throws TSDataAccessException;

    public DataEntry get(DataEntry data) throws TSDataAccessException;

    public DataBunch get(DataBunch data) throws TSDataAccessException;

    /**
     * Each execute overload returns the type it is given, so bunches, plain commands and
     * asynchronous commands are handled through separate signatures.
     */
    public CommandBunch execute(CommandBunch command) throws TSDataAccessException;

    public CommandEntry execute(CommandEntry command) throws TSDataAccessException;

    public AsyncCommandEntry execute(AsyncCommandEntry asyncCommand) throws TSDataAccessException;

    public void set(DataBunch data) throws TSDataAccessException;

    public void set(DataEntry data) throws TSDataAccessException;

    public boolean isDirty();

    public void lockFileSystem() throws TSDataAccessException;

    public void unlockFileSystem() throws TSDataAccessException;

    public void createBackupFile(File backupFile) throws TSDataAccessException;

    public void reload() throws TSDataAccessException;

    public void refresh() throws TSDataAccessException;

    public void resetTimeout();

    public void download(FileTransferBunch xferBunch) throws TSDataAccessException;

    public void download(FileTransferEntry xferEntry) throws TSDataAccessException;

    public void upload(FileTransferBunch xferBunch) throws TSDataAccessException;

    public void upload(FileTransferEntry xferEntry) throws TSDataAccessException;

    public void addPropertyChangeListener(PropertyChangeListener pcl);

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener pcl);

    public void removePropertyChangeListener(PropertyChangeListener pcl);

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener pcl);

    /**
     * String constants naming events; listeners can be registered for one of them through the
     * propertyName overloads.
     */
    public static class Events {
        public final static String DB_SESSION_OPENED = "DB_SESSION_OPENED";
        public final static String DB_SESSION_CLOSED = "DB_SESSION_CLOSED";
        public final static String DB_SESSION_TIMEOUT = "DB_SESSION_TIMEOUT";
        public final static String DB_COMMIT = "DB_COMMIT";
        public final static String DB_RELOAD = "DB_RELOAD";
        public final static String DB_REFRESH = "DB_REFRESH";
    }
}
