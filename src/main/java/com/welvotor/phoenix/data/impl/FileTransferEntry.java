/*
 * Describes one file transfer whose local side is a file, an input stream or an output stream.
 * Given streams are wrapped so that each successful read or write reports the running byte count
 * and an expected total to every registered monitor. The transfer code signals start, done and
 * failure through the fire methods. The plain entry has no remote path; subclasses return a fixed
 * element path and move the constructor path to the remote path. Equality, hash and unique id are
 * built from the element path and the remote path.
 */
package com.welvotor.phoenix.data.impl;

import com.welvotor.phoenix.data.AbstractEntry;
import com.welvotor.phoenix.data.FileTransferMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileTransferEntry extends AbstractEntry {
	private Log logger = LogFactory.getLog(FileTransferEntry.class);
	private File localFile = null;
	private MonitoredInputStream inputStream = null;
	private MonitoredOutputStream outputStream = null;
	/**
	 * A set, so adding the same monitor twice still notifies it only once per event.
	 */
	private Set<FileTransferMonitor> monitors = new HashSet<FileTransferMonitor>();

	/**
	 * Constructs a new entry for the given path. Streams that are given are
	 * wrapped so that transfer progress is reported to the monitors.
	 * 
	 * @param path
	 *            The path of the element representing the entry.
	 * @param localFile
	 *            The local file, or null.
	 * @param inputStream
	 *            The local input stream, or null.
	 * @param outputStream
	 *            The local output stream, or null.
	 */
	private FileTransferEntry(String path, File localFile, InputStream inputStream, OutputStream outputStream) {
		super(path);
		this.localFile = localFile;
		// Only given streams are wrapped; the has methods rely on the other fields staying null.
		if (inputStream != null) {
			this.inputStream = new MonitoredInputStream(inputStream);
		}
		if (outputStream != null) {
			this.outputStream = new MonitoredOutputStream(outputStream);
		}
	}

	public FileTransferEntry(String remotePath, File localFile) {
		this(remotePath, localFile, null, null);
	}

	public FileTransferEntry(String remotePath, OutputStream localOutputStream) {
		this(remotePath, null, null, localOutputStream);
	}

	public FileTransferEntry(String remotePath, InputStream localInputStream) {
		this(remotePath, null, localInputStream, null);
	}

	/**
	 * Has no effect unless the entry wraps an output stream.
	 */
	public void setExpectedDownloadByteCount(long bytes) {
		if (outputStream != null) {
			outputStream.setExpectedBytes(bytes);
		}
	}

	/**
	 * An output stream takes precedence, then an input stream, then 1. An input stream that
	 * reported 2048 available bytes when wrapped gives 2048, and an output stream gives 1 until
	 * setExpectedDownloadByteCount is called.
	 */
	public long getExpectedByteCount() {
		if (outputStream != null) {
			return outputStream.getExpectedDownloadByteCount();
		}
		else if (inputStream != null) {
			return inputStream.getTotalByteCount();
		}
		return 1;
	}

	public void addMonitor(FileTransferMonitor monitor) {
		monitors.add(monitor);
	}

	public void removeMonitor(FileTransferMonitor monitor) {
		monitors.remove(monitor);
	}

	/**
	 * Not supported for file transfers.
	 * 
	 * @see com.welvotor.phoenix.data.DataEntry#getRequestType()
	 */
	@Override
	public int getRequestType() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Subclasses override this to return a fixed element path.
	 * 
	 * @see com.welvotor.phoenix.data.AbstractEntry#getPath()
	 */
	@Override
	public String getPath() {
		return super.getPath();
	}

	public String getRemotePath() {
		// Null here makes hasRemotePath false and puts the text null into the unique id.
		return null;
	}

	public String getRemoteServerInfoPath() {
		return null;
	}

	public boolean hasRemotePath() {
		return getRemotePath() != null;
	}

	public File getLocalFile() {
		return localFile;
	}

	public boolean hasLocalFile() {
		return localFile != null;
	}

	/**
	 * Returns the wrapper, so reads made through it are reported as progress.
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	public boolean hasInputStream() {
		return inputStream != null;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public boolean hasOutputStream() {
		return outputStream != null;
	}

	public void createDirectories() {
		// Needs a local file that has a parent directory; the result of mkdirs is not checked.
		localFile.getParentFile().mkdirs();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Path: ").append(getPath());
		sb.append(", LocalFile: ").append(getLocalFile());
		sb.append(", OutputStream: ").append(getOutputStream());
		sb.append(", InputStream: ").append(getInputStream());
		return sb.toString();
	}

	@Override
	public String getUniqueId() {
		// String concatenation turns a null remote path into the text null, so path /a gives
		// /anull.
		return getPath() + getRemotePath();
	}

	@Override
	public int hashCode() {
		return (getPath() + getRemotePath()).hashCode();
	}

	@Override
	public boolean equals(Object oth) {
		if (!(oth instanceof FileTransferEntry))
			return false;
		FileTransferEntry other = (FileTransferEntry) oth;
		// Objects.equals lets two entries that both lack a remote path compare equal.
		return getPath().equals(other.getPath()) && Objects.equals(getRemotePath(), other.getRemotePath());
	}

	private void fireProgressUpdate(long cur, long max) {
		// Called on every counted read or write, so a byte-at-a-time transfer sends one update per
		// byte.
		logger.debug("File Progress Update: " + cur + "/" + max);
		for (FileTransferMonitor monitor : monitors) {
			monitor.progressUpdate(cur, max);
		}
	}

	public void fireTransferStart() {
		logger.debug("File Transfer Start");
		for (FileTransferMonitor monitor : monitors) {
			monitor.start();
		}
	}

	public void fireTransferDone() {
		logger.debug("File Transfer Done");
		for (FileTransferMonitor monitor : monitors) {
			monitor.done();
		}
	}

	public void fireTransferFailed() {
		logger.debug("File Transfer Failed");
		for (FileTransferMonitor monitor : monitors) {
			monitor.fail();
		}
	}

	/**
	 * Wraps an input stream and counts bytes read against a total taken from available() at wrap
	 * time. That total is only an estimate of what can be read without blocking, and if
	 * available() throws it stays 0.
	 */
	private class MonitoredInputStream extends InputStream {
		private InputStream in;
		private long readBytes = 0;
		private long totalBytes = 0;

		public MonitoredInputStream(InputStream in) {
			this.in = in;
			try {
				totalBytes = in.available();
			}
			catch (IOException e) {
				// unable to set expected, so just leave it at 0
			}
		}

		public long getTotalByteCount() {
			return totalBytes;
		}

		@Override
		public int available() throws IOException {
			return in.available();
		}

		@Override
		public void close() throws IOException {
			in.close();
		}

		@Override
		public boolean equals(Object obj) {
			// equals and hashCode delegate to the wrapped stream rather than comparing wrappers.
			return in.equals(obj);
		}

		@Override
		public int hashCode() {
			return in.hashCode();
		}

		@Override
		public void mark(int readlimit) {
			in.mark(readlimit);
		}

		@Override
		public boolean markSupported() {
			return in.markSupported();

		}

		@Override
		public int read() throws IOException {
			int c = in.read();
			// End of stream returns -1 and sends no update.
			if (c > -1) {
				readBytes++;
				fireProgressUpdate(readBytes, totalBytes);
			}
			return c;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int read = in.read(buffer, offset, length);
			// A read of 0 bytes or end of stream sends no update.
			if (read > 0) {
				readBytes += read;
				fireProgressUpdate(readBytes, totalBytes);
			}
			return read;
		}

		@Override
		public int read(byte[] b) throws IOException {
			int read = in.read(b);
			if (read > 0) {
				readBytes += read;
				fireProgressUpdate(readBytes, totalBytes);
			}
			return read;
		}

		@Override
		public void reset() throws IOException {
			in.reset();
		}

		@Override
		public long skip(long n) throws IOException {
			// Skipped bytes are not added to the count, so progress lags by whatever was skipped.
			return in.skip(n);
		}

		@Override
		public String toString() {
			return in.toString();
		}
	}

	/**
	 * Wraps an output stream and counts bytes written against an expected total that starts at 1,
	 * so writing 4096 bytes without setting it reports 4096 of 1.
	 */
	private class MonitoredOutputStream extends OutputStream {
		private OutputStream out;
		private long wroteBytes = 0;
		private long expectedBytes = 1;

		public MonitoredOutputStream(OutputStream out) {
			this.out = out;
		}

		public long getExpectedDownloadByteCount() {
			return expectedBytes;
		}

		/**
		 * This constructor allows you to specify a max number of bytes that will
		 * be passed to fireProgressUpdate.
		 * 
		 * @param out
		 *            The output stream to wrap for monitoring
		 * @param expected
		 *            The number of bytes that the progress will be calculated
		 *            from when the progress is updated.
		 */
		public MonitoredOutputStream(OutputStream out, int expected) {
			this.out = out;
			this.expectedBytes = expected;
		}

		public void setExpectedBytes(long expected) {
			expectedBytes = expected;
		}

		@Override
		public void write(byte[] b) throws IOException {
			out.write(b);
			// Counted only after the wrapped write returns, so a write that throws is not
			// reported.
			wroteBytes += b.length;
			fireProgressUpdate(wroteBytes, expectedBytes);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// Counts len rather than the buffer length, since only that slice was written.
			wroteBytes += len;
			fireProgressUpdate(wroteBytes, expectedBytes);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			wroteBytes ++;
			fireProgressUpdate(wroteBytes, expectedBytes);
		}

		@Override
		public void close() throws IOException {
			out.close();
		}

		@Override
		public boolean equals(Object obj) {
			return out.equals(obj);
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public int hashCode() {
			return out.hashCode();
		}

		@Override
		public String toString() {
			return out.toString();
		}
	}

}
