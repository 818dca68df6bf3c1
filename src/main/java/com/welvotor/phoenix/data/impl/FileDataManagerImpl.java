/*
 * Keeps an XML configuration file in memory as a dom4j document and reads and writes its values by
 * slash paths, where a bracketed token selects the element whose id attribute equals it.
 * openSession parses the file the communication manager is connected to. get and set look up
 * single nodes in that tree, and set marks it dirty. commit writes the whole tree back over the
 * same file. openSession must succeed before get or set, since both query the parsed tree.
 * Credential and timeout calls do nothing, and transfer, command, lock and refresh calls throw
 * UnsupportedOperationException.
 */
package com.welvotor.phoenix.data.impl;

import com.welvotor.phoenix.data.CommunicationManager;
import com.welvotor.phoenix.data.DataAccessTypeProvider;
import com.welvotor.phoenix.data.TSDataAccessException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class FileDataManagerImpl extends AbstractDataManager {

	private Log logger = LogFactory.getLog(FileDataManagerImpl.class);

	private CommunicationManager communicationManager;
	/**
	 * Parsed tree of the connected file; replaced by each openSession and left null if that parse
	 * fails.
	 */
	private Document document;
	/**
	 * Set by every successful set, and cleared only by commit and reload.
	 */
	private boolean isDirty = false;

	public FileDataManagerImpl(CommunicationManager communicationManager, DataAccessTypeProvider dataAccessTypeProvider) {
		this.communicationManager = communicationManager;
		setDataAccessTypeProvider(dataAccessTypeProvider);
	}

	@Override
	public void clearCredentials() {
	}

	@Override
	public void setCredentials(String userName, String password) {
	}

	@Override
	public void closeSession(boolean commit) throws TSDataAccessException {
		// Read before committing so the close event carries the file even when no commit is
		// requested.
		File connectedFile = communicationManager.getConnectedFile();

		if (commit) {
			commit();
		}

		// Fired whether or not commit was requested, but not reached if commit throws.
		firePropertyChangeEvent("DB_SESSION_CLOSED", null, connectedFile);
	}

	@Override
	public void resetTimeout() {
	}

	@Override
	public void commit() throws TSDataAccessException {
		// Replaces original file with modified
		File f = communicationManager.getConnectedFile();
		// saveToFile throws on failure, so the dirty flag is cleared and the commit event fired
		// only after a successful write.
		saveToFile(f);
		isDirty = false;
		firePropertyChangeEvent("DB_COMMIT", null, null);
	}

	@Override
	public void createBackupFile(File file) throws TSDataAccessException {
		logger.info("Creating backup file: " + file.getAbsolutePath());
		try {
			File originalFile = communicationManager.getConnectedFile();
			copyFile(originalFile, file);
		}
		catch (IOException e) {
			throw new TSDataAccessException("Failed to create backup file: " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * FileOutputStream creates or truncates the destination, which is then filled by a channel
	 * transfer from position 0 for the source's current size; try-with-resources closes both
	 * streams.
	 */
	private void copyFile(File srFile, File dtFile) throws IOException {
		try (FileInputStream fis = new FileInputStream(srFile);
				FileOutputStream fos = new FileOutputStream(dtFile)) {
			FileChannel fcin = fis.getChannel();
			FileChannel fcout = fos.getChannel();
			fcout.transferFrom(fcin, 0, fcin.size());
		}
	}

	@Override
	public void download(FileTransferBunch fileTransferBunch) throws TSDataAccessException {
		throw new UnsupportedOperationException("File download not supported for files.");
	}

	@Override
	public void download(FileTransferEntry fileTransferEntry) throws TSDataAccessException {
		throw new UnsupportedOperationException("File download not supported for files.");

	}

	@Override
	public CommandBunch execute(CommandBunch commandBunch) throws TSDataAccessException {
		throw new UnsupportedOperationException("Command exectution not supported for files.");
	}

	@Override
	public CommandEntry execute(CommandEntry commandEntry) throws TSDataAccessException {
		throw new UnsupportedOperationException("Command exectution not supported for files.");
	}

	@Override
	public AsyncCommandEntry execute(AsyncCommandEntry commandEntry) throws TSDataAccessException {
		throw new UnsupportedOperationException("Command exectution not supported for files.");
	}

	@Override
	public String get(String path) throws TSDataAccessException {
		// Every bracket pair becomes an id predicate, so /db/Item[3]/Name turns into
		// /db/Item[@id='3']/Name; the token is matched as an id value, not as a position.
		path = path.replaceAll("\\[", "[@id='").replaceAll("\\]", "']");
		Node node = document.selectSingleNode(path);
		logger.debug("Get value for path " + path);
		// A path that matches nothing is an error rather than a null value.
		if (node == null) {
			throw new TSDataAccessException("The XML configuration doesn't contain the path: " + path);
		}
		logger.debug("Found value for path " + path + " - " + node.getText());
		return node.getText();
	}

	@Override
	public DataEntry get(DataEntry entry) throws TSDataAccessException {
		// Fills the given entry in place and hands the same object back.
		entry.setValue(get(entry.getPath()));
		return entry;
	}

	@Override
	public DataBunch get(DataBunch bunch) throws TSDataAccessException {
		// Stops at the first missing path; entries before it already hold their values.
		for (DataEntry entry : bunch.getEntries()) {
			get(entry);
		}
		return bunch;
	}

	@Override
	public boolean isDirty() {
		return isDirty;
	}

	@Override
	public void lockFileSystem() throws TSDataAccessException {
		throw new UnsupportedOperationException("Lock file system not supported for files.");

	}

	@Override
	public void openSession() throws TSDataAccessException {
		File file = communicationManager.getConnectedFile();
		logger.info("Opening XML configuration file: " + file.getAbsolutePath());

		SAXReader xmlReader = new SAXReader();
		// Do not resolve external entities or DTDs from the configuration file
		try {
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException e) {
			// If the parser rejects a feature it keeps its default for it, and the read still goes
			// ahead.
			logger.warn("Could not disable external entities for the XML parser", e);
		}
		// Cleared first so that a failed parse does not leave the previous tree in place.
		document = null;
		try {
			document = xmlReader.read(file);
		}
		catch (DocumentException e) {
			throw new TSDataAccessException("Failed opening XML configuration file", e);
		}
		firePropertyChangeEvent("DB_SESSION_OPENED", null, file);
	}

	@Override
	public void reload() throws TSDataAccessException {
		// Rereading the file discards any values set since the last commit, which is why the dirty
		// flag is reset.
		openSession();
		isDirty = false;
		firePropertyChangeEvent("DB_RELOAD", null, null);
	}

	@Override
	public void refresh() throws TSDataAccessException {
		throw new UnsupportedOperationException("Refresh not supported for files.");
	}

	@Override
	public void set(DataBunch bunch) throws TSDataAccessException {
		// Stops at the first missing path; earlier entries are already changed in memory and the
		// tree is dirty.
		for (DataEntry entry : bunch.getEntries()) {
			set(entry);
		}
	}

	@Override
	public void set(DataEntry entry) throws TSDataAccessException {
		set(entry.getPath(), entry.getValue());
	}

	private void set(String path, String value) throws TSDataAccessException {
		// A null value is stored as an empty string, so the node's text is blanked rather than
		// kept.
		if (value == null) {
			logger.warn("Setting '' instead of NULL for: " + path);
			value = "";
		}
		path = path.replaceAll("\\[", "[@id='").replaceAll("\\]", "']");
		logger.debug("Set value for path " + path + " - " + value);
		Node node = document.selectSingleNode(path);
		if (node == null) {
			throw new TSDataAccessException("The XML configuration doesn't contain the path: " + path);
		}
		// Changes only the in-memory tree; nothing reaches disk until commit or saveToFile.
		node.setText(value);
		isDirty = true;
	}

	@Override
	public void unlockFileSystem() throws TSDataAccessException {
		throw new UnsupportedOperationException("Unlock file system not supported for files.");
	}

	@Override
	public void upload(FileTransferBunch fileTransferBunch) throws TSDataAccessException {
		throw new UnsupportedOperationException("File upload not supported for files.");

	}

	@Override
	public void upload(FileTransferEntry fileTransferEntry) throws TSDataAccessException {
		throw new UnsupportedOperationException("File upload not supported for files.");
	}

	public void saveToFile(File file) throws TSDataAccessException {
		logger.info("Saving XML configuration file: " + file.getAbsolutePath());
		// The compact format writes the document without added indentation or line breaks.
		OutputFormat of = OutputFormat.createCompactFormat();
		XMLWriter xmlWriter = null;
		try {
			// FileOutputStream truncates the target before writing, so a write that fails part way
			// leaves a partial file.
			xmlWriter = new XMLWriter(new FileOutputStream(file), of); //$NON-NLS-1$
			xmlWriter.write(document);
		}
		catch (IOException e) {
			logger.error("Failed saving XML configuration file: " + file.getAbsolutePath(), e); //$NON-NLS-1$
			throw new TSDataAccessException("Failed saving XML configuration file: " + file.getAbsolutePath(), e);
		}
		finally {
			try {
				// Any close failure is ignored, including the one raised when the stream could not
				// be opened and xmlWriter is still null.
				xmlWriter.close();
			}
			catch (Exception e) {
				// continue
			}
		}
	}

}
