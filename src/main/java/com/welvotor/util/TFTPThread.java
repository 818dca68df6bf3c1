/*
 * Runs a TFTPServerApp on a separate thread: startServer opens the port on the caller's thread and
 * then starts this thread, whose run hands control to checkForRequests, while interrupt, directory
 * changes and listener calls pass straight to the same server object.
 */
package com.welvotor.util;

import java.io.File;
import java.net.SocketException;

public class TFTPThread extends Thread {

    private TFTPServerApp tftpServer;

    public TFTPThread(File dir, int port) {
        this.tftpServer = new TFTPServerApp(dir, port);
    }

    public void run() {
        this.tftpServer.checkForRequests();
    }

    public void startServer() throws SocketException {
        // Opening the port before start means a SocketException reaches the caller and no thread
        // is started.
        this.tftpServer.openPort();
        this.start();
    }

    // Stops the TFTP server rather than setting the thread's interrupt flag.
    public void interrupt() {
        if (this.tftpServer != null) {
            this.tftpServer.stopTFTP();
        }
    }

    public void changeDirectory(File dir) {
        this.tftpServer.changeDirectory(dir);
    }

    public void addTFTPEventListener(TFTPEventListener listener) {
        this.tftpServer.addTFTPEventListener(listener);
    }

    public void removeTFTPEventListener(TFTPEventListener listener) {
        this.tftpServer.removeTFTPEventListener(listener);
    }
}
