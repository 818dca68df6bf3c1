/*
 * Part of the phone-system stand-in (the README names it): the phones' TFTP client and the phone
 * system's TFTP server, on commons-net's TFTP packets.
 */
package com.welvotor.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.function.Function;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;

/**
 * Stands in for the phones' TFTP fetch and the phone system's TFTP server: get asks for a file in
 * binary mode, acknowledges each block in order and stops at the first block shorter than the
 * maximum, while serve answers each read request on a new thread from a new port. Neither side
 * resends a packet, so one lost packet ends the transfer, unlike RFC 1350, where the sender
 * retransmits after a timeout.
 */
public class Tftp {

	private static final Duration TIMEOUT = Duration.ofSeconds(10);

	/**
	 * Fetches a file as a phone does, from its own address. Unlike commons-net's TFTPClient it
	 * takes the data from whichever port of the server sends it, as the program's TFTPServerApp
	 * answers from its request port.
	 */
	public static byte[] get(InetAddress local, InetAddress server, int port, String name) throws IOException {
		TFTP tftp = new TFTP();
		tftp.setDefaultTimeout(TIMEOUT);
		tftp.open(0, local);
		try {
			tftp.send(new TFTPReadRequestPacket(server, port, name, TFTP.BINARY_MODE));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int expected = 1;; expected++) {
				TFTPPacket packet = receive(tftp);
				if (packet instanceof TFTPErrorPacket) {
					throw new IOException(name + ": " + ((TFTPErrorPacket) packet).getMessage());
				}
				if (!(packet instanceof TFTPDataPacket) || ((TFTPDataPacket) packet).getBlockNumber() != expected) {
					throw new IOException(name + ": unexpected packet " + packet);
				}
				TFTPDataPacket data = (TFTPDataPacket) packet;
				out.write(data.getData(), data.getDataOffset(), data.getDataLength());
				tftp.send(new TFTPAckPacket(packet.getAddress(), packet.getPort(), expected));
				if (data.getDataLength() < TFTPDataPacket.MAX_DATA_LENGTH) {
					return out.toByteArray();
				}
			}
		} finally {
			tftp.close();
		}
	}

	private static TFTPPacket receive(TFTP tftp) throws IOException {
		try {
			return tftp.receive();
		} catch (TFTPPacketException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Serves read requests on address:port, each transfer from a port of its own as RFC 1350 asks
	 * (commons-net's TFTPClient, which the program uses, insists on it). files gives a name's
	 * bytes, or null for File Not Found.
	 * @return the open server; closing it stops the server
	 */
	public static TFTP serve(InetAddress address, int port, Function<String, byte[]> files) throws SocketException {
		TFTP control = new TFTP();
		control.open(port, address);
		Thread thread = new Thread(() -> {
			while (control.isOpen()) {
				try {
					TFTPPacket packet = control.receive();
					if (packet instanceof TFTPReadRequestPacket) {
						TFTPReadRequestPacket request = (TFTPReadRequestPacket) packet;
						new Thread(() -> send(address, request, files.apply(request.getFilename()))).start();
					}
				} catch (SocketTimeoutException e) {
					// nothing asked for
				} catch (Exception e) {
					if (control.isOpen()) {
						System.err.println("TFTP server: " + e);
					}
				}
			}
		}, "TFTP server " + port);
		thread.setDaemon(true);
		thread.start();
		return control;
	}

	private static void send(InetAddress address, TFTPReadRequestPacket request, byte[] bytes) {
		TFTP tftp = new TFTP();
		tftp.setDefaultTimeout(TIMEOUT);
		try {
			tftp.open(0, address);
			if (bytes == null) {
				tftp.send(new TFTPErrorPacket(request.getAddress(), request.getPort(), TFTPErrorPacket.FILE_NOT_FOUND, "File Not Found"));
				return;
			}
			for (int block = 1, offset = 0;; block++, offset += TFTPDataPacket.MAX_DATA_LENGTH) {
				int length = Math.min(TFTPDataPacket.MAX_DATA_LENGTH, bytes.length - offset);
				tftp.send(new TFTPDataPacket(request.getAddress(), request.getPort(), block, bytes, offset, length));
				if (!(tftp.receive() instanceof TFTPAckPacket)) {
					return;
				}
				if (length < TFTPDataPacket.MAX_DATA_LENGTH) {
					return;
				}
			}
		} catch (Exception e) {
			System.err.println("TFTP server: " + request.getFilename() + ": " + e);
		} finally {
			tftp.close();
		}
	}
}
