/*
 * Presents a transfer as an FTP file. The element path is always the fixed implicitFtpFile path,
 * the path given to the constructors is returned as the remote path, and server details come from
 * the fixed ftp host info path.
 */
package com.welvotor.phoenix.data.impl;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class FtpFileTransferEntry extends FileTransferEntry {

	private static final String PATH = "/db/System/implicitFtpFile";

	public FtpFileTransferEntry(String remotePath, File localFile) {
		super(remotePath, localFile);
	}

	public FtpFileTransferEntry(String remotePath, OutputStream localOutputStream) {
		super(remotePath, localOutputStream);
	}

	public FtpFileTransferEntry(String remotePath, InputStream localInputStream) {
		super(remotePath, localInputStream);
	}

	@Override
	public String getPath() {
		return PATH;
	}

	@Override
	public String getRemotePath() {
		// The base class path holds the remote path that was passed to the constructor.
		return super.getPath();
	}

	@Override
	public String getRemoteServerInfoPath() {
		return "/db/System/ipConfig/ftpServerHostInfo";
	}

	public String toString() {
		// Prints the fixed element path followed by the remote path.
		StringBuilder sb = new StringBuilder(getPath());
		sb.append(" ");
		sb.append(getRemotePath());
		return sb.toString();
	}
}
