package com.welvotor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPRequestPacket;

/**
 * Simple TFTP server that serves read requests from, and stores write
 * requests in, a single directory. Requests are handled one at a time.
 * 
 */
public class TFTPServerApp extends AbstractTFTPEventPublisher {

    private static Log logger = LogFactory.getLog(TFTPServerApp.class);

    private int port;
    private TFTP tftp;
    /**
     * One hour in milliseconds. This is the timeout for every receive, except while a file is
     * being sent.
     */
    private static final int MAX_TIMEOUT = 3600 * 1000;
    private File directory;

    /**
     * Creates the directory if it is missing. The socket is not opened until openPort.
     */
    public TFTPServerApp(File directory, int port) {
        this.directory = directory;
        if (!directory.exists()) {
            directory.mkdirs();
        }

        this.port = port;
    }

    public void openPort() throws SocketException {
        // Setup the TFTP server on the appropriate port
        this.tftp = new TFTP();
        this.tftp.setDefaultTimeout(MAX_TIMEOUT);
        this.tftp.open(port);
    }

    /**
     * Applies to the next request. The new directory is not created here.
     */
    public void changeDirectory(File newDirectory) {
        this.directory = newDirectory;
    }

    /**
     * Resolves a requested file name against the served directory. Returns
     * null if the name cannot be resolved or points outside that directory.
     */
    private File resolveInDirectory(String fileName) {
        // Canonical paths collapse ".." and symbolic links, so a name that escapes the base fails
        // the prefix check.
        try {
            File base = this.directory.getCanonicalFile();
            File file = new File(base, fileName).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator stops a sibling such as "/srv/tftp2" from matching the base
            // "/srv/tftp".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            // The base directory itself does not start with basePath plus a separator, so an empty
            // name is rejected.
            if (!file.getPath().startsWith(basePath)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    private void sendAccessViolation(String fileName, InetAddress host, int port) {
        logger.warn("Access denied for " + fileName);
        TFTPErrorPacket error = new TFTPErrorPacket(host, port, TFTPErrorPacket.ACCESS_VIOLATION, "Access Violation");
        try {
            tftp.send(error);
        } catch (Exception e) {
            logger.error("Error sending access violation", e);
        }
    }

    private void sendFile(String fileName, InetAddress host, int port) {

        // Prepare a packet to send and then have a reusable data structure
        byte[] data = new byte[0];
        TFTPDataPacket send = null;
        File file = resolveInDirectory(fileName);
        if (file == null) {
            sendAccessViolation(fileName, host, port);
            return;
        }
        FileInputStream in = null;
        if (!file.exists()) {
            logger.warn(fileName + " Not Found");
            // File was not found, send error packet
            TFTPErrorPacket error = new TFTPErrorPacket(host, port, TFTPErrorPacket.FILE_NOT_FOUND, "File Not Found");
            try {
                tftp.send(error);
            } catch (Exception e) {
                logger.error("Requested File Not Found", e);
            }
        } else {
            String size = String.valueOf(file.length());
            logger.info("Sending file " + fileName + ", size = " + size + " bytes");

            // Send the file one piece at a time until it's gone
            try {
                int bytes = 0;
                // TFTP data blocks are numbered from 1.
                int blocks = 1;
                in = new FileInputStream(file);
                data = new byte[TFTPDataPacket.MAX_DATA_LENGTH];
                // While sending, a receive waits TFTP.DEFAULT_TIMEOUT, so that a lost block or ACK
                // is soon made up for. finally restores MAX_TIMEOUT.
                tftp.setSoTimeout(TFTP.DEFAULT_TIMEOUT);
                do {
                    bytes = in.read(data);
                    // read returns -1 at end of file, which sends an empty final block. For
                    // example, a 1024-byte file goes out as 512, 512 and 0 bytes.
                    int outgoing = (bytes == -1 ? 0 : bytes);
                    send = new TFTPDataPacket(host, port, blocks, data, 0, outgoing);
                    tftp.send(send);
                    blocks++;

                    // Must wait for the ACK packet so we don't flood the client
                    // with too many file pieces. On a timeout the block is sent again, up to
                    // DEFAULT_MAX_TIMEOUTS times; a repeated ACK of the block before is passed over.
                    TFTPPacket received = null;
                    for (int timeouts = 0; received == null;) {
                        try {
                            received = tftp.receive();
                        } catch (SocketTimeoutException e) {
                            if (++timeouts > TFTPClient.DEFAULT_MAX_TIMEOUTS) {
                                throw e;
                            }
                            tftp.send(send);
                            continue;
                        }
                        if (received.getType() == TFTPPacket.ACKNOWLEDGEMENT
                                && ((TFTPAckPacket) received).getBlockNumber() != (send.getBlockNumber() & 0xFFFF)) {
                            received = null;
                        }
                    }
                    // Any packet other than an ACK ends the transfer.
                    if (received.getType() != TFTPPacket.ACKNOWLEDGEMENT) {
                        printPacketError(received, "read file request");
                        return;
                    }
                } while (bytes >= TFTPDataPacket.MAX_DATA_LENGTH);

                logger.info(fileName + " Sent Successfully");
            } catch (Exception e) {
                logger.error("Exception in sending file: " + fileName, e);
            } finally { 
                try {
                    tftp.setSoTimeout(MAX_TIMEOUT);
                } catch (Exception ex) {
                    // The socket is gone when stopTFTP closed it during the transfer.
                    logger.error("Error restoring the receive timeout", ex);
                }
                if(in != null){
                    try {
                        in.close();
                    } catch(IOException ex){
                        logger.error("Error closing file: " + fileName, ex);
                    }
                }
            }
        }
    }

    private void receiveFile(String fileName, InetAddress host, int port) {
        // Prepare the packets to receive and send
        FileOutputStream out = null;

        try {
            int packetNumber = 0;
            boolean complete = false;
            // The ACK for block 0 accepts the write request. The same packet is then reused with
            // each new block number.
            TFTPAckPacket ack = new TFTPAckPacket(host, port, packetNumber);

            // Check to see if destination exists and if not, make the
            // appropriate directory
            File destFile = resolveInDirectory(fileName);
            if (destFile == null) {
                sendAccessViolation(fileName, host, port);
                return;
            }
            File parent = destFile.getParentFile();
            // Creates any subdirectories that the requested name contains.
            parent.mkdirs();

            // Open output file for writing
            out = new FileOutputStream(destFile);

            // Start by sending the initial ACK
            tftp.send(ack);

            // Send / receive packets while still more in lines
            while (!complete) {
                // The initial ACK has already been sent so this is the flow for
                // all others that follow
                packetNumber++;
                // Set before receiving, so the ACK sent after this packet carries its block
                // number.
                ack.setBlockNumber(packetNumber);
                TFTPPacket data = tftp.receive();
                if (data.getType() != TFTPPacket.DATA) {
                    printPacketError(data, "write file request");
                    return;
                } else {
                    TFTPDataPacket d = (TFTPDataPacket) data;
                    if (d.getBlockNumber() != (packetNumber & 0xFFFF)) {
                        // A repeat of the block before, sent again because its ACK was lost: it is
                        // not written again, and its ACK is sent again.
                        ack.setBlockNumber(--packetNumber);
                    // A zero-length block ends a file whose size is a multiple of 512.
                    } else if (d.getDataLength() >= 1) {
                        out.write(d.getData(), d.getDataOffset(), d.getDataLength());
                        // A block shorter than 512 bytes is the last one.
                        complete = (d.getDataLength() < TFTPDataPacket.MAX_DATA_LENGTH);
                    } else {
                        complete = true;
                    }
                }
                // Acknowledge the block just received, including the final one
                tftp.send(ack);
            }
            logger.info("File received successfully: ");
        } catch (Exception e) {
            logger.error("Error receiving file", e);
        } finally{
            if(out != null) {
                try { 
                    out.close();
                } catch(IOException ex){
                    logger.error("Error closing file: " + fileName, ex);
                }
            }
        }
    }

    /**
     * Only logs. Types not listed produce just the first warning.
     */
    private void printPacketError(TFTPPacket packet, String requestType) {
        logger.warn("Unexpected packet received in " + requestType);
        switch (packet.getType()) {
        case TFTPPacket.READ_REQUEST:
            logger.warn("Read Request packet received");
            break;
        case TFTPPacket.WRITE_REQUEST:
            logger.warn("Write Request received");
            break;
        case TFTPPacket.DATA:
            logger.warn("Data packet received");
            break;
        case TFTPPacket.ACKNOWLEDGEMENT:
            logger.warn("ACK packet received");
            break;
        case TFTPPacket.ERROR:
            TFTPErrorPacket p = (TFTPErrorPacket) packet;
            logger.warn("Error packet received: " + p.getMessage());
            break;
        }
    }

    /**
     * Handles one request at a time on the single socket. An hour without requests times the
     * receive out, and the wait goes on. Returns only when receive fails otherwise, for example
     * after stopTFTP closes the socket.
     */
    public void checkForRequests() {
        TFTPPacket packet = null;
        while (true) {
            try {
                packet = tftp.receive();
            } catch (SocketTimeoutException e) {
                continue;
            } catch (Exception e) {
                logger.info("TFTP recieve failed");
                return;
            }

            switch (packet.getType()) {
            case TFTPPacket.READ_REQUEST:
                final TFTPRequestPacket rPack = (TFTPRequestPacket) packet;
                logger.info("Read request received for file " + rPack.getFilename() + " from "
                        + rPack.getAddress().getHostAddress() + ":" + rPack.getPort());
                sendFile(rPack.getFilename(), packet.getAddress(), packet.getPort());
                // Listeners run on a new thread so that a slow listener does not delay the next
                // request. They are notified even if the transfer failed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onFileSent(rPack.getAddress(), rPack.getFilename());
                    }
                }).start();
                break;
            case TFTPPacket.WRITE_REQUEST:
                final TFTPRequestPacket wPack = (TFTPRequestPacket) packet;
                logger.info("Write request received for file " + wPack.getFilename() + " from "
                        + wPack.getAddress().getHostAddress() + ":" + wPack.getPort());

                receiveFile(wPack.getFilename(), packet.getAddress(), packet.getPort());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onFileReceived(wPack.getAddress(), wPack.getFilename());
                    }
                }).start();

                break;
            default:
                printPacketError(packet, "checking for requests");
                break;
            }
        }
    }

    /**
     * Closing the socket makes a blocked receive throw, which ends checkForRequests.
     */
    public void stopTFTP() {
        if (this.tftp != null && this.tftp.isOpen()) {
            this.tftp.close();
        }
    }
}
