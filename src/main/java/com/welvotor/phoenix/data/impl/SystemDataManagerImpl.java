/*
 * Reads, stages and writes configuration values on a connected system, using the communication
 * manager's synchronous request and response calls. Reads go through get(DataBunch), which fills
 * entries from the dirty map first and then from the cache. Only the misses are sent, as one
 * batched request, and the results that are not volatile are cached. Writes from set either go
 * straight to the system or are staged in the dirty map until commit, which downloads a backup,
 * stamps the last change date and time, pushes the staged entries, sends a commit command and
 * moves them into the cache. A daemon timer started by openSession raises a session timeout event
 * after thirty minutes without activity, and the request methods call resetTimeout to push that
 * deadline back.
 */
package com.welvotor.phoenix.data.impl;

import com.welvotor.comm.api.TSRequest;
import com.welvotor.comm.api.TSRequestStep;
import com.welvotor.comm.api.TSResponse;
import com.welvotor.comm.api.TSResponseStep;
import com.welvotor.phoenix.data.CommunicationManager;
import com.welvotor.phoenix.data.DataAccessTypeProvider;
import com.welvotor.phoenix.data.TSDataAccessException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemDataManagerImpl extends AbstractDataManager {

	private static Log logger = LogFactory.getLog(SystemDataManagerImpl.class);

	/**
	 * Read once when the class loads, so changing the log level later does not switch the debug
	 * lines of this class on or off.
	 */
	private static boolean isDebug = logger.isDebugEnabled();

	private CommunicationManager communicationManager;

	/**
	 * Keyed by DataEntry unique id, this holds clones of values last read from the system or
	 * folded in by commit. get consults it only after the dirty map.
	 */
	private Map<String, DataEntry> cachedEntries = new HashMap<String, DataEntry>();

	/**
	 * Values set but not yet committed, keyed like the cache. get prefers them over cached values,
	 * and they are emptied by commit, reload and closeSession.
	 */
	private Map<String, DataEntry> dirtyEntries = new HashMap<String, DataEntry>();

	/**
	 * Parses the clock string read from /db/System/time/dateAndTime. The quoted words are literals
	 * around the day, month, two-digit year and twelve-hour time with an AM/PM marker.
	 */
	private static final SimpleDateFormat SYSTEM_DATE_TIME_FORMAT = new SimpleDateFormat("'DAY'dd'_MONTH'MM'_YEAR'yy'_TIME'hh:mm:ss a");
	/**
	 * Used with the time format below to write the last change date and time as two separate
	 * values.
	 */
	private static final SimpleDateFormat LAST_CONFIG_DATE_FORMAT = new SimpleDateFormat("'MONTH'MM'_DAY'dd'_YEAR'yy");
	private static final SimpleDateFormat LAST_CONFIG_TIME_FORMAT = new SimpleDateFormat("hh:mm a");

    /**
     * 1000 * 60 * 30 = 1,800,000 ms, the length of an idle period.
     */
    private static final long TIMEOUT_PERIOD = 1000 * 60 * 30;
    /**
     * Volatile because caller threads write it through resetTimeout while the timer thread reads
     * it.
     */
    private volatile long lastActiveAt;
    /**
     * Remembers the lastActiveAt value at which the timeout event last fired, so each idle stretch
     * raises at most one event.
     */
    private long lastTimeoutAt = 0;
    private Timer timer;

	/**
	 * Each run schedules the next one instead of using a fixed rate. For example, if the task was
	 * scheduled for 30 minutes but activity came 10 minutes after scheduling, then at run time
	 * lastActiveAt + 30 min is still 600,000 ms away, so the task sleeps exactly that window.
	 */
	private class TimeoutTask extends TimerTask {
	    public void run() {
	    	long currentTime = System.currentTimeMillis();
	        long timeoutTime = lastActiveAt + TIMEOUT_PERIOD;
	        long window = timeoutTime - currentTime;

	        if (window > 0) {
	            timer.schedule(new TimeoutTask(), window);
	        } else {
	            if (lastTimeoutAt != lastActiveAt) { // only fire if we haven't timed out yet
	                firePropertyChangeEvent("DB_SESSION_TIMEOUT", null, null);
	            }
	            // Storing the activity time here means later runs with no new activity find the
	            // two values equal and stay silent. A call to resetTimeout changes lastActiveAt
	            // and so arms the event again.
	            lastTimeoutAt = lastActiveAt;
	        	// After a deadline has passed, the next check waits one full period rather than
	        	// the remaining window.
	        	timer.schedule(new TimeoutTask(), TIMEOUT_PERIOD);
	        }
	    }
	}

	public SystemDataManagerImpl(CommunicationManager communicationManager, DataAccessTypeProvider dataAccessTypeProvider)   {
		this.communicationManager = communicationManager;
		this.setDataAccessTypeProvider(dataAccessTypeProvider);
	}

	@Override
	public void clearCredentials() {
		setCredentials("", "");
	}

	@Override
	public void setCredentials(String username, String password) {
	}

	@Override
	public void openSession() throws TSDataAccessException {
		// The config command is sent first. If it throws, no timer is created and no opened event
		// is fired.
		CommandEntry commandEntry = new CommandEntry("/db/System/getconfigbin");
		execute(commandEntry);
        lastActiveAt = System.currentTimeMillis( );
        // A daemon timer, so it does not keep the JVM alive. The field holds the timer that
        // closeSession cancels.
        timer = new Timer(true);
        timer.schedule(new TimeoutTask(), TIMEOUT_PERIOD);
		this.firePropertyChangeEvent("DB_SESSION_OPENED", null, communicationManager.getConnectedSystem());
	}

	@Override
	public void closeSession(boolean saveChanges) throws TSDataAccessException {
		// The commit runs before anything is cleared. If it throws, the caches, the timer and the
		// session stay as they were.
		if (saveChanges) {
			commit();	// Save any dirty changes
		}
		logger.info("Clearing cached entries");
		// When saveChanges is false, the staged values are dropped here without being sent.
		cachedEntries.clear();
		logger.info("Clearing dirty entries");
		dirtyEntries.clear();
		if (timer != null) {
			timer.cancel();
		}
		this.firePropertyChangeEvent("DB_SESSION_CLOSED", null, communicationManager.getConnectedSystem());
	}

	@Override
	public void resetTimeout() {
        lastActiveAt = System.currentTimeMillis( );
	}

	@Override
	public void lockFileSystem() throws TSDataAccessException {
		// Locking and unlocking send the same command path and differ only in the value. On
		// success, execute fires a path updated event carrying "lock" or "unlock".
		CommandEntry entry = new CommandEntry("/db/accessManagement/deprecatedLockFileSystemCommand");
		entry.setValue("lock");
		execute(entry);
	}

	@Override
	public void unlockFileSystem() throws TSDataAccessException {
		CommandEntry entry = new CommandEntry("/db/accessManagement/deprecatedLockFileSystemCommand");
		entry.setValue("unlock");
		execute(entry);
	}

	@Override
	public boolean isDirty() {
		return !dirtyEntries.isEmpty();
	}

	@Override
	public String get(String path) throws TSDataAccessException {
		// Wraps the path in a fresh DataEntry and returns the value that get filled into it.
		return get(new DataEntry(path)).getValue();
	}

	@Override
	public DataEntry get(DataEntry entry) throws TSDataAccessException {
		// The caller's entry is filled in place and is the same object that is returned.
		DataBunch dataBunch = new DataBunch();
		dataBunch.add(entry);
		get(dataBunch);
		return entry;
	}

	@Override
	public DataBunch get(DataBunch dataBunch) throws TSDataAccessException {
		resetTimeout();

		TSRequest request = null;
		TSResponse response = null;

		if (isDebug) logger.debug("Create TSRequest");

		List<DataEntry> missingWork = new ArrayList<DataEntry>();

		// Determine whether we need to ask from the system
		for (DataEntry dataEntry : dataBunch.getEntries()) {
			// Entries flagged direct to box bypass both maps, so they are always fetched. The
			// dirty map is checked before the cache, so an uncommitted value wins over the last
			// value read.
			if (!dataEntry.isDirectToBox() && dirtyEntries.containsKey(dataEntry.getUniqueId())) {
				if (isDebug) logger.debug("Dirty hit for DataEntry Path: " + dataEntry.getPath());
				// The entry's parameters are cleared before copying so that no stale keys survive.
				// Copying into the caller's own map, instead of sharing the stored one, keeps
				// later edits by the caller out of the dirty map.
				dataEntry.getParamters().clear();
				Map<String, String> paramCache = dirtyEntries.get(dataEntry.getUniqueId()).getParamters();
				for (String key:paramCache.keySet()) {
					dataEntry.getParamters().put(new String(key), new String(paramCache.get(key)));
				}
			} else if (!dataEntry.isDirectToBox() && cachedEntries.containsKey(dataEntry.getUniqueId())) {
				if (isDebug) logger.debug("Cache hit for DataEntry Path: " + dataEntry.getPath());
				dataEntry.getParamters().clear();
				// Same copy as the dirty branch, taken from the committed cache.
				Map<String, String> paramCache = cachedEntries.get(dataEntry.getUniqueId()).getParamters();
				for (String key:paramCache.keySet()) {
					dataEntry.getParamters().put(new String(key), new String(paramCache.get(key)));
				}
			} else {
				if (isDebug) logger.debug("Cache miss for DataEntry Path: " + dataEntry.getPath());
				missingWork.add(dataEntry);
			}
		}
		// When every entry was a hit, no request is built or sent.
		if (missingWork.isEmpty()) {
		// Nothing to do, all things already cached
			return dataBunch;
		}

		request = TSRequest.createRequest();

		for (DataEntry dataEntry : missingWork) {
			if (isDebug) logger.debug("Add TSRequestStep: " + dataEntry.getRequestType() + " - " + dataEntry.getPath());
			// Each miss becomes one request step, in list order. The response loop below pairs
			// step i with missingWork.get(i), so the two orders must match.
			TSRequestStep requestStep = request.addRequestStep(dataEntry.getRequestType(), dataEntry.getPath());
			for (String key : dataEntry.getParamters().keySet()) {
				if (isDebug) logger.debug("Add Parameter: " + key + " - " + dataEntry.getParamters().get(key));
				requestStep.addParameter(key, dataEntry.getParamters().get(key));
			}
		}

		if (isDebug) logger.debug("Send request to " + communicationManager.getSystemConnectionInfo());
		response = communicationManager.getConnectedSystem().sendRequestSynchronous(request);

		if (isDebug) logger.debug("Got response: " + response.getStatus() + " - " + response.getStatusMessage());

		TSResponseStep responseStep = null;

		// Parameters returned for step i are merged into the matching entry and replace any
		// existing key with the same name.
		for (int i = 0; i < response.getStepCount(); i++) {
			responseStep = response.getStep(i);
			DataEntry dataEntry = missingWork.get(i);

			if (isDebug) logger.debug("Got response for path: " + dataEntry.getPath());

			for (int j = 0; j < responseStep.getParameterCount(); j++) {
				String name = responseStep.getParameterName(j);
				String value = responseStep.getParameterValue(name);
				dataEntry.getParamters().put(name, value);
				if (isDebug) logger.debug("Got parameter: " + name + " - " + value);
			}

			// Check for errors
			if (responseStep.getStatus() != 0) {
				// The error text comes from the step's "error" parameter. If that lookup throws,
				// the default text stays. Throwing stops the loop, so entries answered earlier in
				// this batch are already filled and possibly cached.
				String error = "Unknown Error";
				try {
					error = responseStep.getParameterValue("error");
				} catch(Exception ignore) {
				}

				logger.error("Request Error: " + dataEntry.getPath() + " - " + error);
				throw new TSDataAccessException("Request Error: " + dataEntry.getPath() + " - " + error);
			} else {
				// Volatile entries are filled but never cached, so every get for them goes back to
				// the system.
				if(!dataEntry.isVolatile()) {
					// All was OK so fill the cache
					if (isDebug) logger.debug("Cache DataEntry Path: " + dataEntry.getPath());
					// A clone is cached so that later changes to the caller's entry do not alter
					// the cache.
					cachedEntries.put(dataEntry.getUniqueId(), dataEntry.clone()); 
				} else {
					if (isDebug) logger.debug("Volatile DataEntry not cached Path: " + dataEntry.getPath());
				}
			}

		}

		return dataBunch;
	}

	@Override
	public CommandBunch execute(CommandBunch commandBunch) throws TSDataAccessException {
		resetTimeout();

		TSRequest request = null;
		TSResponse response = null;

		if (isDebug) logger.debug("Create TSRequest");

		// Works on a copy of the bunch's entry list so that the index matching uses a fixed order.
		List<CommandEntry> missingWork = new ArrayList<CommandEntry>(commandBunch.getEntries());

		request = TSRequest.createRequest();

		for (CommandEntry commandEntry : missingWork) {
			if (isDebug) logger.debug("Add TSRequestStep: " + commandEntry.getRequestType() + " - " + commandEntry.getPath());
			TSRequestStep requestStep = request.addRequestStep(commandEntry.getRequestType(), commandEntry.getPath());
			for (String key : commandEntry.getParamters().keySet()) {
				if (isDebug) logger.debug("Add Parameter: " + key + " - " + commandEntry.getParamters().get(key));
				requestStep.addParameter(key, commandEntry.getParamters().get(key));
			}
		}

		if (isDebug) logger.debug("Send request to " + communicationManager.getSystemConnectionInfo());
		response = communicationManager.getConnectedSystem().sendRequestSynchronous(request);

		if (isDebug) logger.debug("Got response: " + response.getStatus() + " - " + response.getStatusMessage());

		TSResponseStep responseStep = null;

		for (int i = 0; i < response.getStepCount(); i++) {
			responseStep = response.getStep(i);
			CommandEntry commandEntry = missingWork.get(i);

			if (isDebug) logger.debug("Got response for path: " + commandEntry.getPath());

			for (int j = 0; j < responseStep.getParameterCount(); j++) {
				String name = responseStep.getParameterName(j);
				String value = responseStep.getParameterValue(name);
				commandEntry.getParamters().put(name, value);
				if (isDebug) logger.debug("Got parameter: " + name + " - " + value);
			}

			// Check for errors
			if (responseStep.getStatus() != 0) {
				String error = "Unknown Error";
				try {
					error = responseStep.getParameterValue("error");
				} catch(Exception ignore) {
				}

				logger.error("Request Error: " + commandEntry.getPath() + " - " + error);
				throw new TSDataAccessException("Request Error: " + commandEntry.getPath() + " - " + error);
			} else {
				// A path updated event fires for each successful step. If a later step fails,
				// events for the earlier steps have already been sent.
				this.firePathUpdatedEvent(commandEntry.getPath(), commandEntry.getValue());
			}

		}

		return commandBunch;
	}

	@Override
	public CommandEntry execute(CommandEntry commandEntry) throws TSDataAccessException {
		// Wraps a single command in a bunch and returns the same entry once it is filled.
		CommandBunch commandBunch = new CommandBunch();
		commandBunch.add(commandEntry);
		execute(commandBunch);
		return commandEntry;
	}

	@Override
	public AsyncCommandEntry execute(AsyncCommandEntry commandEntry) throws TSDataAccessException {
		resetTimeout();

		TSRequest request = null;
		TSResponse response = null;

		if (isDebug) logger.debug("Create TSRequest");

		request = TSRequest.createRequest();
		if(commandEntry.hasSeqenceObserver()) {
			request.setSequenceObserver(commandEntry); // Pass the AsyncCommandEntry as the sequence observer
		}
		if (isDebug) logger.debug("Add TSRequestStep: " + commandEntry.getRequestType() + " - " + commandEntry.getPath());
		TSRequestStep requestStep = request.addRequestStep(commandEntry.getRequestType(), commandEntry.getPath());
		for (String key : commandEntry.getParamters().keySet()) {
			if (isDebug) logger.debug("Add Parameter: " + key + " - " + commandEntry.getParamters().get(key));
			requestStep.addParameter(key, commandEntry.getParamters().get(key));
		}

		if (isDebug) logger.debug("Send request to " + communicationManager.getSystemConnectionInfo());
		response = communicationManager.getConnectedSystem().sendRequestSynchronous(request);

		if (isDebug) logger.debug("Got response: " + response.getStatus() + " - " + response.getStatusMessage());

		TSResponseStep responseStep = null;

		// Every response step is merged into the same entry. One event fires per successful step,
		// and the first failing step throws.
		for (int i = 0; i < response.getStepCount(); i++) {
			responseStep = response.getStep(i);

			if (isDebug) logger.debug("Got response for path: " + commandEntry.getPath());

			for (int j = 0; j < responseStep.getParameterCount(); j++) {
				String name = responseStep.getParameterName(j);
				String value = responseStep.getParameterValue(name);
				commandEntry.getParamters().put(name, value);
				if (isDebug) logger.debug("Got parameter: " + name + " - " + value);
			}

			// Check for errors
			if (responseStep.getStatus() != 0) {
				String error = "Unknown Error";
				try {
					error = responseStep.getParameterValue("error");
				} catch(Exception ignore) {
				}

				logger.error("Request Error: " + commandEntry.getPath() + " - " + error);
				throw new TSDataAccessException("Request Error: " + commandEntry.getPath() + " - " + error);
			} else {
				this.firePathUpdatedEvent(commandEntry.getPath(), commandEntry.getValue());
			}

		}

		return commandEntry;
	}

	@Override
	public void set(DataEntry dataEntry) throws TSDataAccessException {
		resetTimeout();
		// The value is captured before the null check, and the event below reports this captured
		// value.
		String newValue = dataEntry.getValue();

		if (dataEntry.getValue() == null) {
			throw new TSDataAccessException("Cannot set a null value for a DataEntry: " + dataEntry);
		}

		DataBunch dataBunch = new DataBunch();

		// A direct entry is dropped from both maps, so a later get fetches it from the system, and
		// it is sent right away in the bunch.
		if (dataEntry.isDirectToBox()) {
			cachedEntries.remove(dataEntry.getUniqueId());
			dirtyEntries.remove(dataEntry.getUniqueId());
			dataBunch.add(dataEntry);
		} else {
			// Any older staged value is removed first. Example: the cache holds "5", a set to "7"
			// stages it, and a later set back to "5" removes the stage without adding a new one,
			// so the pending change is undone.
			dirtyEntries.remove(dataEntry.getUniqueId());
			DataEntry cachedEntry = cachedEntries.get(dataEntry.getUniqueId());
			if (cachedEntry == null || !cachedEntry.getValue().equals(dataEntry.getValue())) {
				logger.info("Add dirty entry for: " + dataEntry);
				dirtyEntries.put(dataEntry.getUniqueId(), dataEntry.clone());
			} else {
				logger.warn("Will not add dirty entry because it equals the cached entry: " + dataEntry);
			}
		}

		// saveToBox returns at once for an empty bunch, so a staged entry causes no request here.
		saveToBox(dataBunch);
		// The event fires for staged entries too, before anything reaches the system.
		firePathUpdatedEvent(dataEntry.getPath(), newValue);

	}

	@Override
	public void set(DataBunch dataBunch) throws TSDataAccessException {

		// Entries are handled one at a time through set, so each direct entry costs its own
		// request, and the first failure stops the rest.
		for (DataEntry dataEntry : dataBunch.getEntries()) {
           set(dataEntry);
		}

	}

	/**
	 * Writes each entry as one step with the fixed step type 1, whatever request type the entry
	 * has. The response is matched by index, returned parameters are merged into the entries, and
	 * a nonzero status throws.
	 */
	private void saveToBox(DataBunch dataBunch) throws TSDataAccessException {

		if (!dataBunch.hasEntries()) {
			return;
		}

		TSRequest request = null;
		TSResponse response = null;

		if (isDebug) logger.debug("Create TSRequest");

		// A copy of the entry list fixes the order that the response indexes are matched against.
		List<DataEntry> missingWork = new ArrayList<DataEntry>(dataBunch.getEntries());

		request = TSRequest.createRequest();

		for (DataEntry dataEntry : missingWork) {
			if (isDebug) logger.debug("Add TSRequestStep: 1 - " + dataEntry.getPath());
			TSRequestStep requestStep = request.addRequestStep(1, dataEntry.getPath());
			for (String key : dataEntry.getParamters().keySet()) {
				if (isDebug) logger.debug("Add Parameter: " + key + " - " + dataEntry.getParamters().get(key));
				requestStep.addParameter(key, dataEntry.getParamters().get(key));
			}
		}

		if (isDebug) logger.debug("Send set request to " + communicationManager.getSystemConnectionInfo());
		response = communicationManager.getConnectedSystem().sendRequestSynchronous(request);

		if (isDebug) logger.debug("Got response: " + response.getStatus() + " - " + response.getStatusMessage());

		TSResponseStep responseStep = null;

		for (int i = 0; i < response.getStepCount(); i++) {
			responseStep = response.getStep(i);
			DataEntry dataEntry = missingWork.get(i);

			if (isDebug) logger.debug("Got response for path: " + dataEntry.getPath());

			for (int j = 0; j < responseStep.getParameterCount(); j++) {
				String name = responseStep.getParameterName(j);
				String value = responseStep.getParameterValue(name);
				dataEntry.getParamters().put(name, value);
				if (isDebug) logger.debug("Got parameter: " + name + " - " + value);
			}

			// Check for errors
			if (responseStep.getStatus() != 0) {
				String error = "Unknown Error";
				try {
					error = responseStep.getParameterValue("error");
				} catch(Exception ignore) {
				}

				logger.error("Request Error: " + dataEntry.getPath() + " - " + error);
				throw new TSDataAccessException("Request Error: " + dataEntry.getPath() + " - " + error);
			}

		}

	}

	/**
	 * Reads the system clock through get, so the value may come from the maps. If parsing fails,
	 * the local clock is used. Both stamps are written through set and follow the same staging or
	 * direct path as other entries.
	 */
	private void updateLastConfigDateTime() throws TSDataAccessException {

		String nowString = get("/db/System/time/dateAndTime");
		Date lastUpdatedDate = null;
		try {
			// SimpleDateFormat.parse throws ParseException when the string does not match the
			// pattern, and that leads to the fallback below.
			lastUpdatedDate = SYSTEM_DATE_TIME_FORMAT.parse(nowString);
		} catch (ParseException ignore) {
			lastUpdatedDate = new Date();
		}

		logger.info("Set the last updated date and time to: " + lastUpdatedDate.toString());
		DataEntry lastConfigChangeDate = new DataEntry("/db/System/lastConfigChangeDate");
		lastConfigChangeDate.setValue(LAST_CONFIG_DATE_FORMAT.format(lastUpdatedDate));
		set(lastConfigChangeDate);

		DataEntry lastConfigChangeTime = new DataEntry("/db/System/lastConfigChangeTime");
		lastConfigChangeTime.setValue(LAST_CONFIG_TIME_FORMAT.format(lastUpdatedDate));
		set(lastConfigChangeTime);

	}

	/**
	 * A relative file name, so File resolves it against the working directory of the process.
	 */
	public static final String BACKUP_FILE = "LastSavedConfig.tsd";

	@Override
	public void commit() throws TSDataAccessException {

		// The configuration is downloaded to the backup file before any change is pushed. If that
		// download throws, commit stops with nothing sent.
		File previousConfig =  new File(BACKUP_FILE);
		createBackupFile(previousConfig);

		// Update the lastConfigChangeDateTime
		updateLastConfigDateTime();

		DataBunch dirtyBunch = new DataBunch();
		if (dirtyEntries.isEmpty()) {
			logger.info("No dirty entries to commit");
		} else {
			logger.info("Commiting dirty entries");
			for (DataEntry dataEntry : dirtyEntries.values()) {
				// Clones are pushed so that the response parameters saveToBox merges land on
				// copies and not on the staged entries.
				dirtyBunch.add(dataEntry.clone());
			}
			saveToBox(dirtyBunch);
		}

		logger.info("Finalize commit to " + communicationManager.getSystemConnectionInfo());
		CommandEntry commitEntry = new CommandEntry("/db/System/commit");
		// The commit command goes out only after the staged values have been written.
		execute(commitEntry);

		// This entry only supplies the unique id of the password path for the lookup below.
		DataEntry passwordEntry = new DataEntry("/db/System/password");
		if (dirtyEntries.containsKey(passwordEntry.getUniqueId())) {
			logger.info("Updating password to new value");
			setCredentials("", dirtyEntries.get(passwordEntry.getUniqueId()).getValue());
		}

		logger.info("Updating all cached entries");
		// Staged entries become the cached values only after both the push and the commit command
		// have succeeded.
		cachedEntries.putAll(dirtyEntries);

		logger.info("Clearing dirty entries");
		dirtyEntries.clear();
		this.firePropertyChangeEvent("DB_COMMIT", null, null);
	}

	@Override
	public void reload() throws TSDataAccessException {
		// Reload discards staged changes as well as the cache.
		CommandEntry commandEntry = new CommandEntry("/db/System/getconfigbin");
		execute(commandEntry);
		logger.info("Clearing cached entries");
		cachedEntries.clear();
		logger.info("Clearing dirty entries");
		dirtyEntries.clear();
		this.firePropertyChangeEvent("DB_RELOAD", null, null);
	}

	@Override
	public void refresh() throws TSDataAccessException {
		// Unlike reload, refresh keeps the dirty map, so get still returns uncommitted values
		// while cached values are fetched again.
		CommandEntry commandEntry = new CommandEntry("/db/System/getconfigbin");
		execute(commandEntry);
		logger.info("Clearing cached entries");
		cachedEntries.clear();
		this.firePropertyChangeEvent("DB_REFRESH", null, null);
	}

	@Override
	public void createBackupFile(File backupFile) throws TSDataAccessException {
		logger.info("Creating backup file: " + backupFile.getAbsolutePath());
		FileTransferEntry fileTransferEntry = new FileTransferEntry("/db/System/configxml", backupFile);
		download(fileTransferEntry);
	}

	@Override
	public void download(FileTransferBunch fileTransferBunch) throws TSDataAccessException {
		// Transfers run one after another, and the first failure stops the rest.
		for (FileTransferEntry fileTransferEntry : fileTransferBunch.getEntries()) {
			download(fileTransferEntry);
		}
	}

	@Override
	public void download(FileTransferEntry fileTransferEntry) throws TSDataAccessException {
		resetTimeout();

		TSRequest request = null;
		TSResponse response = null;

		if (isDebug) logger.debug(fileTransferEntry.getClass().getSimpleName() + " Download: " + fileTransferEntry);

		request = TSRequest.createRequest();

		if (isDebug) logger.debug("Add TSRequestStep: 7 - " + fileTransferEntry.getPath());
		TSRequestStep requestStep = request.addRequestStep(7, fileTransferEntry.getPath());

		// Set the URL when a remote path is given
		if (fileTransferEntry.hasRemotePath()) {
			DataEntry serverInfoEntry = new DataEntry(fileTransferEntry.getRemoteServerInfoPath());
			get(serverInfoEntry);
			String serverInfo = serverInfoEntry.getValue();
			if (isDebug) logger.debug("Add Parameter: url - " + serverInfo + "/" + fileTransferEntry.getRemotePath());
			requestStep.addParameter("url", serverInfo + "/" + fileTransferEntry.getRemotePath());
		}

		boolean hasInfo = false;

		// Optionally set the local path
		if (fileTransferEntry.hasLocalFile()) {
			if (isDebug) logger.debug("Add Parameter: path - " + fileTransferEntry.getLocalFile().getPath());
			requestStep.addParameter("path", fileTransferEntry.getLocalFile().getPath());
			hasInfo = true;
		}

		// Optionally set the output stream
		if (fileTransferEntry.hasOutputStream()) {
			if (isDebug) logger.debug("Set download output stream - " + fileTransferEntry.getOutputStream());
			// The response body goes to the entry's output stream, which is flushed and closed
			// below after success.
			request.setDownloadOutputStream(fileTransferEntry.getOutputStream());
			hasInfo = true;
		}

		// Make sure we have somewhere to download to
		if (!hasInfo) {
			String error = "Cannot download no file path or output stream.";
			throw new TSDataAccessException(error);
		}

		// Add any additional parameters
		for (String key : fileTransferEntry.getParamters().keySet()) {
			if (isDebug) logger.debug("Add Parameter: " + key + " - " + fileTransferEntry.getParamters().get(key));
			requestStep.addParameter(key, fileTransferEntry.getParamters().get(key));
		}

		if (isDebug) logger.debug("Send download request to " + communicationManager.getSystemConnectionInfo());
		// Let the transfer entry know that we are starting
		fileTransferEntry.fireTransferStart();
		response = communicationManager.getConnectedSystem().sendRequestSynchronous(request);

		if (isDebug) logger.debug("Got download response: " + response.getStatus() + " - " + response.getStatusMessage());

		TSResponseStep responseStep = null;

		// Response parameters are only logged here. They are not copied back into the entry as get
		// does.
		for (int i = 0; i < response.getStepCount(); i++) {
			responseStep = response.getStep(i);

			for (int j = 0; j < responseStep.getParameterCount(); j++) {
				String name = responseStep.getParameterName(j);
				String value = responseStep.getParameterValue(name);
				if (isDebug) logger.debug("Got parameter: " + name + " - " + value);
			}

			// Check for errors
			if (responseStep.getStatus() != 0) {
				// On failure the entry is told so, and the throw skips the stream closing and the
				// done notice below.
				String error = "Unknown Error";
				try {
					error = responseStep.getParameterValue("error");
				} catch(Exception ignore) {
				}

				logger.error("Request Error: " + fileTransferEntry.getPath() + " - " + error);
				// Let the transfer entry know that we failed
				fileTransferEntry.fireTransferFailed();
				throw new TSDataAccessException("Download Error: " + fileTransferEntry.getPath() + " - " + error);
			}

		}

		// Runs only after every step has succeeded. A failure to close is only logged, so the done
		// notice still fires.
		try {
			if (fileTransferEntry.hasInputStream()) {
				// Make sure we close the input stream
				fileTransferEntry.getInputStream().close();
			}
			if (fileTransferEntry.hasOutputStream()) {
				// Flush and close the output stream
				fileTransferEntry.getOutputStream().flush();
				fileTransferEntry.getOutputStream().close();
			}
		} catch (IOException ioError) {
			logger.warn("Failed to close input or output streams", ioError);
		}

		// Let the transfer entry know that we are done
		fileTransferEntry.fireTransferDone();

	}

	@Override
	public void upload(FileTransferBunch fileTransferBunch) throws TSDataAccessException {
		for (FileTransferEntry fileTransferEntry : fileTransferBunch.getEntries()) {
			upload(fileTransferEntry);
		}
	}

	@Override
	public void upload(FileTransferEntry fileTransferEntry) throws TSDataAccessException {
		resetTimeout();

		TSRequest request = null;
		TSResponse response = null;

		if (isDebug) logger.debug(fileTransferEntry.getClass().getSimpleName() + " Upload: " + fileTransferEntry);

		request = TSRequest.createRequest();

		if (isDebug) logger.debug("Add TSRequestStep: 6 - " + fileTransferEntry.getPath());
		TSRequestStep requestStep = request.addRequestStep(6, fileTransferEntry.getPath());

		// Set the URL when a remote path is given
		if (fileTransferEntry.hasRemotePath()) {
			DataEntry serverInfoEntry = new DataEntry(fileTransferEntry.getRemoteServerInfoPath());
			get(serverInfoEntry);
			String serverInfo = serverInfoEntry.getValue();
			if (isDebug) logger.debug("Add Parameter: url - " + serverInfo + "/" + fileTransferEntry.getRemotePath());
			requestStep.addParameter("url", serverInfo + "/" + fileTransferEntry.getRemotePath());
		}

		boolean hasInfo = false;

		// Optionally set the local path
		if (fileTransferEntry.hasLocalFile()) {
			if (isDebug) logger.debug("Add Parameter: path - " + fileTransferEntry.getLocalFile().getPath());
			requestStep.addParameter("path", fileTransferEntry.getLocalFile().getPath());
			hasInfo = true;
		}

		// Optionally set the input stream
		if (fileTransferEntry.hasInputStream()) {
			if (isDebug) logger.debug("Set upload input stream - " + fileTransferEntry.getInputStream());
			// The request reads the upload body from this stream, which is closed below after
			// success.
			request.setUploadInputStream(fileTransferEntry.getInputStream());
			hasInfo = true;
		}

		// Make sure we have something to upload from
		if (!hasInfo) {
			String error = "Cannot upload no file path or input stream.";
			throw new TSDataAccessException(error);
		}

		// Add any additional parameters
		for (String key : fileTransferEntry.getParamters().keySet()) {
			if (isDebug) logger.debug("Add Parameter: " + key + " - " + fileTransferEntry.getParamters().get(key));
			requestStep.addParameter(key, fileTransferEntry.getParamters().get(key));
		}

		if (isDebug) logger.debug("Send upload request to " + communicationManager.getSystemConnectionInfo());
		// Let the transfer entry know that we are starting
		fileTransferEntry.fireTransferStart();
		response = communicationManager.getConnectedSystem().sendRequestSynchronous(request);

		if (isDebug) logger.debug("Got upload response: " + response.getStatus() + " - " + response.getStatusMessage());

		TSResponseStep responseStep = null;

		for (int i = 0; i < response.getStepCount(); i++) {
			responseStep = response.getStep(i);

			for (int j = 0; j < responseStep.getParameterCount(); j++) {
				String name = responseStep.getParameterName(j);
				String value = responseStep.getParameterValue(name);
				if (isDebug) logger.debug("Got parameter: " + name + " - " + value);
			}

			// Check for errors
			if (responseStep.getStatus() != 0) {
				String error = "Unknown Error";
				try {
					error = responseStep.getParameterValue("error");
				} catch(Exception ignore) {
				}

				logger.error("Request Error: " + fileTransferEntry.getPath() + " - " + error);
				// Let the transfer entry know that we failed
				fileTransferEntry.fireTransferFailed();
				// Like download, the failure notice fires, then the throw skips the stream closing
				// and the done notice.
				throw new TSDataAccessException("Upload Error: " + fileTransferEntry.getPath() + " - " + error);
			}

		}

		// Both streams are closed when present, even though upload itself set up only the input
		// stream.
		try {
			if (fileTransferEntry.hasInputStream()) {
				// Make sure we close the input stream
				fileTransferEntry.getInputStream().close();
			}
			if (fileTransferEntry.hasOutputStream()) {
				// Flush and close the output stream
				fileTransferEntry.getOutputStream().flush();
				fileTransferEntry.getOutputStream().close();
			}
		} catch (IOException ioError) {
			logger.warn("Failed to close input or output streams", ioError);
		}

		// Let the transfer entry know that we are done
		fileTransferEntry.fireTransferDone();
		
	}

	/**
	 * HashMap.values() is a live view, so it reflects later staging and clearing, and removing
	 * through it removes from the dirty map.
	 */
	public Collection<DataEntry> getDirtyEntries() {
		return dirtyEntries.values();
	}

}
