package com.welvotor.phoenix.data.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.welvotor.phoenix.data.DataManager;
import com.welvotor.phoenix.data.TSDataAccessException;
import com.welvotor.standin.PhoneSystemStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The shared parts' calls that go through the communication library, against the phone-system
 * stand-in, as CommunicationManagerImpl joins them.
 */
public class SystemDataAccessTest {

	/**
	 * The path addresses box 1 of local extension 1; indexes start at 1.
	 */
	private static final String FIRST_NAME = "/db/localExt[1]/box[1]/firstName";

	private PhoneSystemStandIn system;
	private CommunicationManagerImpl manager;
	private DataManager data;
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void connect() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("phonesystem.rebootSeconds", "6");
		system = new PhoneSystemStandIn(new File("stubs/phone-system.xml"), port);
		system.start();
		manager = new CommunicationManagerImpl();
		// Only the property names are kept, such as "REBOOT_STARTED", in arrival order. The list
		// is copy-on-write because events can arrive from other threads.
		manager.addPropertyChangeListener(event -> events.add(event.getPropertyName()));
		assertTrue(manager.connect("127.0.0.1", port));
		data = manager.getDataManager();
		data.openSession();
	}

	@After
	public void disconnect() throws Exception {
		manager.disconnect();
		system.stop();
		// A commit writes a backup to this file; deleting it stops one test's backup from passing
		// the next test's check.
		new File(SystemDataManagerImpl.BACKUP_FILE).delete();
	}

	/**
	 * The entry is not marked direct, so the value waits in the session until a commit and makes
	 * isDirty true.
	 */
	private void set(String path, String value) throws TSDataAccessException {
		DataEntry entry = new DataEntry(path);
		entry.setValue(value);
		data.set(entry);
	}

	/** An entry that a set writes straight to the system, without a commit. */
	private static DataEntry directEntry(String path, String value) {
		DataEntry entry = new DataEntry(path);
		entry.setValue(value);
		entry.setDirectToBox(true);
		return entry;
	}

	@Test
	public void aCommittedValueIsKeptByTheSystemAfterABackup() throws Exception {
		set(FIRST_NAME, "Alicia");
		assertTrue(data.isDirty());
		data.commit();
		assertFalse(data.isDirty());
		// The backup still holds "Alice", so it was taken before the committed value was written.
		assertTrue("backup downloaded", Files.readString(new File(SystemDataManagerImpl.BACKUP_FILE).toPath()).contains("<firstName>Alice</firstName>"));
		String saved = Files.readString(system.getDataFile().toPath());
		assertTrue(saved.contains("<firstName>Alicia</firstName>"));
		assertFalse("the commit time replaced the old one", saved.contains("MONTH12_DAY01_YEAR26"));
		data.reload();
		// reload re-reads committed data, so "Alicia" now comes from the system rather than from a
		// pending change.
		assertEquals("Alicia", data.get(FIRST_NAME));
	}

	@Test
	public void reloadDropsUncommittedValuesAndRefreshRereadsTheSystem() throws Exception {
		set(FIRST_NAME, "Alicia");
		data.reload();
		// reload dropped the uncommitted "Alicia" and brought back the system's "Alice".
		assertEquals("Alice", data.get(FIRST_NAME));

		// another client changes the value; refresh shows it
		new SystemDataManagerImpl(manager, null).set(directEntry(FIRST_NAME, "Ally"));
		assertEquals("Alice", data.get(FIRST_NAME));
		data.refresh();
		assertEquals("Ally", data.get(FIRST_NAME));
	}

	@Test
	public void theDataFileDownloadsUploadsAndOpensAsAFile() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// "/db/System/configxml" is the system's whole data as one file, so this download carries
		// the complete XML.
		data.download(new FileTransferEntry("/db/System/configxml", out));
		String xml = out.toString("UTF-8");
		assertTrue(xml.contains("<macAddress>0011AA000004</macAddress>"));

		// The edited copy renames extension 2's first name from Bob to Robert, and refresh then
		// reads the uploaded value back from the system.
		data.upload(new FileTransferEntry("/db/System/configxml", new ByteArrayInputStream(xml.replace(">Bob<", ">Robert<").getBytes("UTF-8"))));
		data.refresh();
		assertEquals("Robert", data.get("/db/localExt[2]/box[1]/firstName"));

		File downloaded = File.createTempFile("configxml", ".xml");
		downloaded.deleteOnExit();
		data.download(new FileTransferEntry("/db/System/configxml", downloaded));
		manager.disconnect();
		// connect(File) takes the downloaded XML as the data source instead of an address; isFile
		// reports this mode.
		assertTrue(manager.connect(downloaded));
		manager.getDataManager().openSession();
		assertTrue(manager.isFile());
		assertEquals("Robert", manager.getDataManager().get("/db/localExt[2]/box[1]/firstName"));
		// operState was never edited, so reading it shows that the rest of the data came across in
		// the file too.
		assertEquals("IN_SERVICE", manager.getDataManager().get("/db/platform/box[1]/operState"));
	}

	@Test
	public void anEntryAddedWithPathResolutionIsCopiedForEachPath() {
		// Path resolution expands paths by the schema set here, so the copies below follow
		// /test-schema.xml.
		new QueryUtil().setSchemaFile("/test-schema.xml");
		CommandBunch bunch = new CommandBunch();
		CommandEntry reboot = new CommandEntry("/db/localExt/box/reboot");
		reboot.setValue("now");
		// With resolution on, the unindexed path becomes one entry per matching path: here
		// localExt 1 and 2, each with box 1.
		bunch.add(reboot, true);
		CommandEntry first = bunch.get("/db/localExt[1]/box[1]/reboot");
		CommandEntry second = bunch.get("/db/localExt[2]/box[1]/reboot");
		assertEquals(2, bunch.getEntries().size());
		// getPathContext returns the index each copy was resolved to for that part of the path.
		assertEquals(Integer.valueOf(1), first.getPathContext("/db/localExt"));
		assertEquals(Integer.valueOf(2), second.getPathContext("/db/localExt"));
		first.setValue("later");
		// Changing one copy leaves the other's value alone, so the entries are separate objects.
		assertEquals("now", second.getValue());
	}

	@Test
	public void commandsAnswerAndAnAsyncCommandReportsItsSequenceEvent() throws Exception {
		// Both calls must complete without throwing.
		manager.lockSystem();
		manager.unlockSystem();
		List<String> sequence = new CopyOnWriteArrayList<String>();
		// The result already sits in the list when execute returns, so the sequence event is
		// delivered before execute ends.
		data.execute(new AsyncCommandEntry("/db/accessManagement/lockSystemCommand", (id, result) -> sequence.add(result)));
		assertEquals(List.of("LOCK_OPERATION_SUCCEEDED"), sequence);
		try {
			// An unknown command must end in TSDataAccessException, not pass silently.
			data.execute(new CommandEntry("/db/System/noSuchCommand"));
			fail("an unknown command");
		} catch (TSDataAccessException expected) {
		}
		try {
			data.get("/db/System/noSuchPath");
			fail("a path the data lacks");
		} catch (TSDataAccessException expected) {
		}
	}

	@Test
	public void rebootNowIsFollowedUntilTheSystemIsBackAndAScheduledRebootCanBeCancelled() throws Exception {
		// The reboot is scheduled three seconds ahead and cancelled at once. The six-second wait
		// passes both the scheduled time and the reboot length set in connect, so no event must
		// have come.
		manager.rebootAtTime(new Date(System.currentTimeMillis() + 3000));
		manager.cancelReboot();
		Thread.sleep(6000);
		assertFalse(events.contains("REBOOT_STARTED") || events.contains("SYSTEM_LOST"));

		manager.rebootNow();
		waitFor("REBOOT_STARTED");
		assertTrue(manager.isRebooting());
		try {
			// During the reboot a read fails with TSDataAccessException instead of waiting.
			data.get("/db/localExt[2]/box[1]/lastName");
			fail("the system answers while it reboots");
		} catch (TSDataAccessException expected) {
		}
		waitFor("REBOOT_FINISHED");
		assertFalse(manager.isRebooting());
		// Once REBOOT_FINISHED has arrived, the same session reads again without a new
		// openSession.
		assertEquals("Brown", data.get("/db/localExt[2]/box[1]/lastName"));
	}

	@Test
	public void theFileSystemLocksAndUnlocks() throws Exception {
		data.lockFileSystem();
		data.unlockFileSystem();
	}

	@Test
	public void anOlderSystemIsLockedUnlockedAndRebootedByItsOwnCommands() throws Exception {
		// firmware 3.9.12: below 6.10.7 for locks and below 4.0.0 for reboots
		data.set(directEntry("/db/platform/box[1]/firmwareVerMajor", "FW_3"));
		// Each version part is written directly, so the firmware check sees 3.9.12 at once,
		// without a commit.
		data.set(directEntry("/db/platform/box[1]/firmwareVerMinor", "FW_9"));
		data.set(directEntry("/db/platform/box[1]/firmwareBuild", "FW_12"));
		// The test only sees that lock, unlock and a full reboot complete on the older firmware.
		manager.lockSystem();
		manager.unlockSystem();
		manager.rebootNow();
		waitFor("REBOOT_STARTED");
		waitFor("REBOOT_FINISHED");
	}

	@Test
	public void filesDownloadFromAndUploadToTheSystemsHttpServer() throws Exception {
		Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
		files.put("/firmware/notes.txt", "release notes".getBytes(UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler keeps files in memory. PUT stores the body under the request path and
		// answers 201 with no body; a GET for a known path answers 200 with its bytes; anything
		// else gets 404.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (exchange.getRequestMethod().equals("PUT")) {
				files.put(path, exchange.getRequestBody().readAllBytes());
				exchange.sendResponseHeaders(201, -1);
			} else if (files.containsKey(path)) {
				exchange.sendResponseHeaders(200, files.get(path).length);
				exchange.getResponseBody().write(files.get(path));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		try {
			// The HTTP entries below use relative names, such as "firmware/notes.txt". The
			// assertions show these resolve against this host setting to "/firmware/notes.txt" on
			// the test server.
			data.set(directEntry("/db/System/ipConfig/httpServerHostInfo", "http://127.0.0.1:" + server.getAddress().getPort()));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			data.download(new HttpFileTransferEntry("firmware/notes.txt", out));
			assertEquals("release notes", out.toString("UTF-8"));

			data.upload(new HttpFileTransferEntry("logs/upgrade.log", new ByteArrayInputStream("upgraded".getBytes(UTF_8))));
			assertEquals("upgraded", new String(files.get("/logs/upgrade.log"), UTF_8));

			try {
				// A 404 from the server must end in TSDataAccessException.
				data.download(new HttpFileTransferEntry("firmware/missing.txt", new ByteArrayOutputStream()));
				fail("a file the server lacks");
			} catch (TSDataAccessException expected) {
			}
		} finally {
			// Stopping in finally, with no delay, frees the server even when an assertion fails.
			server.stop(0);
		}
	}

	/**
	 * Polls every 100 ms for up to 300 rounds, about 30 seconds. The event name is the assertion
	 * message, so a timeout names the missing event.
	 */
	private void waitFor(String event) throws InterruptedException {
		for (int i = 0; i < 300 && !events.contains(event); i++) {
			Thread.sleep(100);
		}
		assertTrue(event, events.contains(event));
	}
}
