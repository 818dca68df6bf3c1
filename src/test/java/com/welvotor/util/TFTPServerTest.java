/*
 * Runs the program's TFTP server on a free port in a fresh temporary directory for each test, and
 * talks to it over loopback with the Apache Commons Net TFTP client, either through Tftp.get or
 * packet by packet. A listener records the names of files the server reports as sent or received.
 * Because those reports come from the server's thread, the lists are copy-on-write and the tests
 * poll them through waitFor. The tests cover whole transfers, error replies, a refused path
 * outside the directory, and repeated packets in both directions.
 */
package com.welvotor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.welvotor.standin.Tftp;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The program's TFTP server, joined as the program joins it: TFTPServerApp through TFTPThread. */
public class TFTPServerTest {

	private File dir;
	private TFTPThread server;
	private int port;
	private final TFTP client = new TFTP();
	private final InetAddress localhost = InetAddress.getLoopbackAddress();
	private final List<String> sent = new CopyOnWriteArrayList<String>();
	private final List<String> received = new CopyOnWriteArrayList<String>();

	@Before
	public void startServer() throws Exception {
		dir = Files.createTempDirectory("tftp").toFile();
		// Binding port 0 makes the system choose a free port, which is released again before the
		// server binds it.
		try (DatagramSocket free = new DatagramSocket()) {
			port = free.getLocalPort();
		}
		server = new TFTPThread(dir, port);
		server.addTFTPEventListener(new TFTPEventListener() {
			public void onFileSent(InetAddress remote, String name) {
				sent.add(name);
			}

			public void onFileReceived(InetAddress remote, String name) {
				received.add(name);
			}
		});
		server.startServer();
		// Set before open, which gives the new socket this five-second receive timeout, so a
		// missing reply fails the test instead of hanging it.
		client.setDefaultTimeout(java.time.Duration.ofSeconds(5));
		client.open();
	}

	@After
	public void stopServer() {
		client.close();
		server.interrupt();
	}

	private static byte[] bytes(int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			// The cast wraps, so byte 256 is 0 and byte 300 is 44; the pattern lets a misplaced
			// block show up in the byte comparison.
			bytes[i] = (byte) i;
		}
		return bytes;
	}

	@Test
	public void readAndWriteRequestsMoveWholeFilesAndTellTheListeners() throws Exception {
		// 1024 bytes end with an empty block, 1300 with a short one
		byte[] exactBlocks = bytes(1024);
		Files.write(new File(dir, "firmware.bin").toPath(), exactBlocks);
		// 1024 bytes are two full 512-byte blocks, so this read only completes once the server
		// sends a third block holding 0 bytes.
		assertArrayEquals(exactBlocks, Tftp.get(localhost, localhost, port, "firmware.bin"));

		byte[] upload = bytes(1300);
		// 1300 bytes go as blocks of 512, 512 and 276; the name includes a subdirectory, Config,
		// that the server must put the file into.
		put("Config/phone.cfg", upload);
		// The listener runs on the server's thread, so the test polls for up to about ten seconds
		// before reading the file.
		assertTrue("waits for the listener", waitFor(() -> received.contains("Config/phone.cfg")));
		assertArrayEquals(upload, Files.readAllBytes(new File(dir, "Config/phone.cfg").toPath()));
		assertTrue(waitFor(() -> sent.contains("firmware.bin")));
	}

	@Test
	public void aMissingFileIsNotFoundAndANameOutsideTheDirectoryIsRefused() throws Exception {
		// A file next to the served directory, reachable only through a name that starts with ../.
		Files.write(new File(dir.getParentFile(), dir.getName() + "-secret").toPath(), bytes(10));
		assertEquals("File Not Found", failedRead("missing.bin"));
		assertEquals("Access Violation", failedRead("../" + dir.getName() + "-secret"));
		// The listener also gets onFileSent for a read that ended in File Not Found.
		assertTrue(waitFor(() -> sent.contains("missing.bin")));
	}

	@Test
	public void aLostAcknowledgementIsMadeUpForInBothDirections() throws Exception {
		// the client sends block 1 again, as it does when the server's ACK is lost
		byte[] bytes = bytes(600);
		client.send(new TFTPWriteRequestPacket(localhost, port, "phone.log", TFTP.BINARY_MODE));
		assertEquals(0, ((TFTPAckPacket) client.receive()).getBlockNumber());
		// Block 1 is sent twice: the server must acknowledge the repeat with 1 again and write its
		// data only once, as the byte comparison below proves; block 2 holds 600 - 512 = 88 bytes,
		// and being short it ends the upload.
		for (int block : new int[] { 1, 1, 2 }) {
			int offset = (block - 1) * TFTPDataPacket.MAX_DATA_LENGTH;
			client.send(new TFTPDataPacket(localhost, port, block, bytes, offset, Math.min(TFTPDataPacket.MAX_DATA_LENGTH, bytes.length - offset)));
			assertEquals(block, ((TFTPAckPacket) client.receive()).getBlockNumber());
		}
		assertTrue(waitFor(() -> received.contains("phone.log")));
		assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "phone.log").toPath()));

		// the client's ACK of block 1 is lost: the server sends the block again
		Files.write(new File(dir, "boot.img").toPath(), bytes);
		// The server resends block 1 only after its own timeout, so the client waits up to 30
		// seconds here.
		client.setSoTimeout(java.time.Duration.ofSeconds(30));
		client.send(new TFTPReadRequestPacket(localhost, port, "boot.img", TFTP.BINARY_MODE));
		assertEquals(1, ((TFTPDataPacket) client.receive()).getBlockNumber());
		// No ACK was sent after the first block 1, so this second block 1 can only be the server's
		// retransmission.
		assertEquals(1, ((TFTPDataPacket) client.receive()).getBlockNumber());
		client.send(new TFTPAckPacket(localhost, port, 1));
		TFTPDataPacket last = (TFTPDataPacket) client.receive();
		assertEquals(2, last.getBlockNumber());
		// The last block holds 600 - 512 = 88 bytes.
		assertEquals(600 - TFTPDataPacket.MAX_DATA_LENGTH, last.getDataLength());
		client.send(new TFTPAckPacket(localhost, port, 2));
		assertTrue(waitFor(() -> sent.contains("boot.img")));
	}

	private String failedRead(String name) {
		try {
			Tftp.get(localhost, localhost, port, name);
			fail("read " + name);
			return null;
		} catch (IOException e) {
			// The IOException message is expected to be the name, a colon, a space and the
			// server's error text; removing that prefix leaves only the error text.
			return e.getMessage().replace(name + ": ", "");
		}
	}

	/** A write request, block by block, each acknowledged. */
	private void put(String name, byte[] bytes) throws Exception {
		client.send(new TFTPWriteRequestPacket(localhost, port, name, TFTP.BINARY_MODE));
		assertTrue(client.receive() instanceof TFTPAckPacket);
		// The loop runs while offset <= length, so a length that is an exact multiple of 512 also
		// sends a final empty block: 1024 bytes go as blocks 1 to 3 with 512, 512 and 0 bytes, and
		// 1300 as 512, 512 and 276.
		for (int block = 1, offset = 0; offset <= bytes.length; block++, offset += TFTPDataPacket.MAX_DATA_LENGTH) {
			int length = Math.min(TFTPDataPacket.MAX_DATA_LENGTH, bytes.length - offset);
			client.send(new TFTPDataPacket(localhost, port, block, bytes, offset, length));
			assertEquals(block, ((TFTPAckPacket) client.receive()).getBlockNumber());
		}
	}

	private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Checks up to 100 times at 100 ms, about ten seconds in all, and returns the final
		// reading rather than failing, so callers assert on the result.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
