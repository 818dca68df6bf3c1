/*
 * Stand-in for the office phone system, a server that commands other machines (the phones) and
 * can't be had. It serves the protocol of the communication library's replacement (TSWire) on a
 * TCP port and keeps the system's data in an XML file, read and written through the program's
 * own FileDataManagerImpl. The README names this stand-in.
 */
package com.welvotor.standin;

import com.welvotor.comm.api.TSWire;
import com.welvotor.phoenix.data.DataManager;
import com.welvotor.phoenix.data.TSDataAccessException;
import com.welvotor.phoenix.data.impl.CommunicationManagerImpl;
import com.welvotor.phoenix.data.impl.DataEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: PhoneSystemStandIn [data.xml]. It works on a copy of the data file (default
 * stubs/phone-system.xml), so the file itself stays as it is. Settings (system properties):
 * phonesystem.port (default 9393), phonesystem.address (the address to listen on, default all),
 * phonesystem.rebootSeconds (how long a reboot keeps it silent, default 3). Started by main, it also
 * serves the phones' configurations by TFTP on port 69 and runs a PhoneDevice at the address of
 * each phone that the data gives a firmware version.
 */
public class PhoneSystemStandIn {

	private static final String REBOOT = "/db/System/reboot/";
	/** The reboots that take the system down at once, older systems' forms included. */
	private static final Set<String> REBOOTS_NOW = Set.of(REBOOT + "rebootNowCommand", REBOOT + "rebootLockdownCommand",
			REBOOT + "deprecatedRebootNowCommand", REBOOT + "deprecatedRebootLockdownCommand");
	/** Older systems lock and unlock by setting this path straight on the box. */
	private static final String USE_SYSTEM = "/db/accessManagement/deprecatedUseSystem";
	/** A file on the FTP or HTTP server that the system's data names, at the step's url. */
	private static final Pattern IMPLICIT_FILE = Pattern.compile("/db/System/implicit(Ftp|Http)File");
	private static final Pattern EXT_ID = Pattern.compile("EXT_BOX(\\d+)_POS(\\d+)");
	private static final Pattern UPDATE_SERVER = Pattern.compile("(/db/localExt\\[\\d+\\]/box\\[\\d+\\]/)setPhoneUpdateServerCommand");
	/** The system's clock, in the form SystemDataManagerImpl parses. */
	private static final SimpleDateFormat CLOCK = new SimpleDateFormat("'DAY'dd'_MONTH'MM'_YEAR'yy'_TIME'hh:mm:ss a");

	private final File dataFile;
	private final DataManager data;
	private final InetAddress address;
	private final int port;
	private final int rebootMillis;
	private final Timer scheduledReboots = new Timer("scheduled reboot", true);
	private TimerTask scheduledReboot;
	private volatile ServerSocket serverSocket;
	/** The phone devices, by the extension paths they serve. */
	private final Map<String, PhoneDevice> devices = new LinkedHashMap<String, PhoneDevice>();
	private volatile boolean running = true;

	public static void main(String[] args) throws Exception {
		String template = args.length > 0 ? args[0] : "stubs/phone-system.xml";
		PhoneSystemStandIn standIn = new PhoneSystemStandIn(new File(template), Integer.getInteger("phonesystem.port", 9393));
		standIn.start();
		standIn.startPhones();
		System.out.println("Phone system stand-in listening on port " + standIn.port + ", data in " + standIn.dataFile);
	}

	public PhoneSystemStandIn(File template, int port) throws IOException, TSDataAccessException {
		this.port = port;
		String listen = System.getProperty("phonesystem.address");
		this.address = listen == null ? null : InetAddress.getByName(listen);
		this.rebootMillis = 1000 * Integer.getInteger("phonesystem.rebootSeconds", 3);
		dataFile = File.createTempFile("phone-system", ".xml");
		dataFile.deleteOnExit();
		Files.copy(template.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		CommunicationManagerImpl files = new CommunicationManagerImpl();
		files.connect(dataFile);
		data = files.getDataManager();
		data.openSession();
	}

	public int getPort() {
		return port;
	}

	/** The working copy of the data, written back by /db/System/commit. */
	public File getDataFile() {
		return dataFile;
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket(port, 50, address);
		Thread acceptor = new Thread(this::accept, "phone system " + port);
		acceptor.start();
	}

	/** Serves the phones' configurations by TFTP and starts the phone devices. */
	public void startPhones() throws IOException, TSDataAccessException {
		Tftp.serve(address, 69, this::phoneConfiguration);
		Map<String, PhoneDevice> byMac = new LinkedHashMap<String, PhoneDevice>();
		for (String extension : extensionPaths()) {
			String mac = read(extension + "macAddress");
			String firmware = read(extension + "firmware");
			if (!firmware.isEmpty()) {
				if (!byMac.containsKey(mac)) {
					byMac.put(mac, new PhoneDevice(this, extension, mac, read(extension + "phoneType"), read(extension + "phoneURL"),
							Integer.parseInt(read(extension + "phonePort")), firmware));
				}
				devices.put(extension, byMac.get(mac));
			}
		}
	}

	/** The paths ("/db/localExt[e]/box[b]/") of every extension in the data. */
	private List<String> extensionPaths() {
		List<String> paths = new ArrayList<String>();
		for (int box = 1; box <= 4; box++) {
			for (int extension = 1; extension <= 16; extension++) {
				String path = MessageFormat.format("/db/localExt[{0}]/box[{1}]/", extension, box);
				try {
					read(path + "displayName");
					paths.add(path);
				} catch (TSDataAccessException e) {
					// no such extension
				}
			}
		}
		return paths;
	}

	/**
	 * phoneCfg/MAC for an LG-Nortel phone and phoneCfg/Config/MAC.cfg for an RTX base, made from
	 * the data; null (File Not Found) for a phone without a device.
	 */
	private byte[] phoneConfiguration(String name) {
		Matcher file = Pattern.compile("/?phoneCfg/(?:Config/)?([0-9A-F]{12})(\\.cfg)?").matcher(name);
		if (!file.matches()) {
			return null;
		}
		StringBuilder config = new StringBuilder("# Configuration of phone " + file.group(1) + "\n");
		try {
			for (String extension : extensionPaths()) {
				if (devices.containsKey(extension) && read(extension + "macAddress").equals(file.group(1))) {
					String type = read(extension + "phoneType");
					boolean rtx = type.startsWith("RTX");
					if (rtx != (file.group(2) != null)) {
						return null;
					}
					config.append("model=").append(type).append("\nextension=").append(read(extension + "handsetID")).append(' ')
							.append(read(extension + "displayName")).append(' ').append(read(extension + "firstName")).append(' ')
							.append(read(extension + "lastName")).append('\n');
					if (!rtx) {
						config.append("firmware=boot.img,lgn").append(type.substring(type.lastIndexOf('-') + 1)).append(".img\n");
					}
				}
			}
		} catch (TSDataAccessException e) {
			return null;
		}
		return config.indexOf("model=") < 0 ? null : config.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	public void stop() throws IOException {
		running = false;
		scheduledReboots.cancel();
		serverSocket.close();
	}

	private void accept() {
		while (running) {
			try {
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket), "phone system client").start();
			} catch (IOException e) {
				// closed by stop or by a reboot, which opens a new socket
				ServerSocket current = serverSocket;
				if (running && current.isClosed()) {
					pause(100);
				}
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			int kind = in.readInt();
			if (kind == TSWire.PROBE) {
				out.writeLong(Long.parseLong(read("/db/System/systemID")));
			} else if (kind == TSWire.REQUEST) {
				answer(in, out);
			}
			out.flush();
		} catch (IOException | TSDataAccessException e) {
			System.err.println("Phone system stand-in: " + e);
		}
	}

	private void answer(DataInputStream in, DataOutputStream out) throws IOException {
		int stepCount = in.readInt();
		List<Integer> types = new ArrayList<Integer>();
		List<String> paths = new ArrayList<String>();
		List<Map<String, String>> parameters = new ArrayList<Map<String, String>>();
		for (int i = 0; i < stepCount; i++) {
			types.add(in.readInt());
			paths.add(TSWire.readString(in));
			Map<String, String> stepParameters = new LinkedHashMap<String, String>();
			int parameterCount = in.readInt();
			for (int j = 0; j < parameterCount; j++) {
				stepParameters.put(TSWire.readString(in), TSWire.readString(in));
			}
			parameters.add(stepParameters);
		}
		byte[] upload = TSWire.readBytes(in);

		byte[] download = null;
		boolean rebootNow = false;
		List<Integer> statuses = new ArrayList<Integer>();
		List<Map<String, String>> answers = new ArrayList<Map<String, String>>();
		for (int i = 0; i < stepCount; i++) {
			String path = paths.get(i);
			Map<String, String> answer = new LinkedHashMap<String, String>();
			int status = 0;
			try {
				switch (types.get(i)) {
				case 0:
					answer.put("value", read(path));
					break;
				case 1:
					if (path.equals(USE_SYSTEM)) {
						answer.put("value", command(path, parameters.get(i)));
						break;
					}
					write(path, parameters.get(i).get("value"));
					answer.put("value", parameters.get(i).get("value"));
					break;
				case 3:
				case 5:
					answer.put("response", command(path, parameters.get(i)));
					break;
				case 4:
					String result = command(path, parameters.get(i));
					answer.put("response", result);
					out.writeInt(TSWire.EVENT);
					TSWire.writeString(out, path);
					TSWire.writeString(out, result);
					break;
				case 6:
					receiveConfiguration(path, parameters.get(i).get("url"), upload);
					break;
				case 7:
					download = configuration(path, parameters.get(i).get("url"));
					break;
				default:
					throw new TSDataAccessException("Unknown request type " + types.get(i));
				}
				rebootNow |= REBOOTS_NOW.contains(path);
			} catch (TSDataAccessException | RuntimeException e) {
				status = 1;
				answer.put("error", e.getMessage());
			}
			statuses.add(status);
			answers.add(answer);
		}

		out.writeInt(TSWire.RESPONSE);
		out.writeInt(statuses.contains(1) ? 1 : 0);
		TSWire.writeString(out, statuses.contains(1) ? "ERROR" : "OK");
		out.writeInt(stepCount);
		for (int i = 0; i < stepCount; i++) {
			out.writeInt(statuses.get(i));
			out.writeInt(answers.get(i).size());
			for (Map.Entry<String, String> entry : answers.get(i).entrySet()) {
				TSWire.writeString(out, entry.getKey());
				TSWire.writeString(out, entry.getValue());
			}
		}
		TSWire.writeBytes(out, download);
		out.flush();
		if (rebootNow) {
			new Thread(this::reboot, "phone system reboot").start();
		}
	}

	String read(String path) throws TSDataAccessException {
		if (path.equals("/db/System/time/dateAndTime")) {
			synchronized (CLOCK) {
				return CLOCK.format(new Date());
			}
		}
		synchronized (data) {
			return data.get(path);
		}
	}

	private void write(String path, String value) throws TSDataAccessException {
		DataEntry entry = new DataEntry(path);
		entry.setValue(value);
		synchronized (data) {
			data.set(entry);
		}
	}

	/** Runs a command and returns its response. */
	private String command(String path, Map<String, String> parameters) throws TSDataAccessException {
		String value = parameters.get("value");
		Matcher updateServer = UPDATE_SERVER.matcher(path);
		if (updateServer.matches()) {
			read(updateServer.group(1) + "displayName");
			write(updateServer.group(1) + "updateServer", parameters.get("fqdn"));
			write(updateServer.group(1) + "updatePort", parameters.get("port"));
			return "OK";
		}
		switch (path) {
		case "/db/System/getconfigbin":
			return "OK";
		case "/db/System/commit":
			synchronized (data) {
				data.commit();
			}
			return "OK";
		case "/db/accessManagement/unlockSystemAccessCommand":
			return read("/db/System/password").equals(value) ? "PWD_OK" : "PWD_INVALID";
		case "/db/accessManagement/lockSystemCommand":
			return "LOCK_OPERATION_SUCCEEDED";
		case "/db/accessManagement/unlockSystemCommand":
			return "UNLOCK_OPERATION_SUCCEEDED";
		case USE_SYSTEM:
		case "/db/accessManagement/deprecatedLockFileSystemCommand":
			if (!"lock".equals(value) && !"unlock".equals(value)) {
				throw new TSDataAccessException("Neither lock nor unlock: " + value);
			}
			return value.toUpperCase() + "_OPERATION_SUCCEEDED";
		case REBOOT + "rebootPhoneCommand":
			List<String> extensionPaths = new ArrayList<String>();
			for (String extension : value.split(",")) {
				Matcher matcher = EXT_ID.matcher(extension.trim());
				if (!matcher.matches()) {
					throw new TSDataAccessException("Not an extension: " + extension);
				}
				String extensionPath = MessageFormat.format("/db/localExt[{0}]/box[{1}]/", matcher.group(2), matcher.group(1));
				read(extensionPath + "displayName");
				extensionPaths.add(extensionPath);
			}
			rebootPhones(extensionPaths);
			return "OK";
		case REBOOT + "rebootNowCommand":
		case REBOOT + "rebootLockdownCommand":
		case REBOOT + "deprecatedRebootNowCommand":
		case REBOOT + "deprecatedRebootLockdownCommand":
			return "REBOOTING";
		case REBOOT + "rebootWhenIdleCommand":
			Calendar idleAt = Calendar.getInstance();
			idleAt.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.split(":")[0]));
			idleAt.set(Calendar.MINUTE, 0);
			idleAt.set(Calendar.SECOND, 0);
			if (idleAt.getTimeInMillis() <= System.currentTimeMillis()) {
				idleAt.add(Calendar.DAY_OF_MONTH, 1);
			}
			scheduleReboot(idleAt.getTime());
			return "OK";
		case REBOOT + "rebootAtTimeCommand":
			try {
				scheduleReboot(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(value));
			} catch (java.text.ParseException e) {
				throw new TSDataAccessException("Not a time: " + value);
			}
			return "OK";
		case REBOOT + "cancelRebootCommand":
			scheduleReboot(null);
			return "OK";
		default:
			throw new TSDataAccessException("Unknown command " + path);
		}
	}

	/** Reboots the phone devices at the given extension paths ("/db/localExt[e]/box[b]/"). */
	private void rebootPhones(List<String> extensionPaths) {
		Set<PhoneDevice> rebooting = new LinkedHashSet<PhoneDevice>();
		for (String path : extensionPaths) {
			if (devices.containsKey(path)) {
				rebooting.add(devices.get(path));
			}
		}
		for (PhoneDevice device : rebooting) {
			device.reboot();
		}
	}

	private synchronized void scheduleReboot(Date at) {
		if (scheduledReboot != null) {
			scheduledReboot.cancel();
			scheduledReboot = null;
		}
		if (at != null) {
			scheduledReboot = new TimerTask() {
				public void run() {
					reboot();
				}
			};
			scheduledReboots.schedule(scheduledReboot, at);
		}
	}

	/** Stops answering for a few seconds, then comes back. */
	private void reboot() {
		try {
			serverSocket.close();
			pause(rebootMillis);
			if (running) {
				serverSocket = new ServerSocket(port, 50, address);
			}
		} catch (IOException e) {
			System.err.println("Phone system stand-in could not come back: " + e);
		}
	}

	/** /db/System/configxml gives the data file itself; an implicit file is fetched from its url. */
	private byte[] configuration(String path, String url) throws TSDataAccessException {
		if (IMPLICIT_FILE.matcher(path).matches()) {
			try (InputStream in = new URL(url).openStream()) {
				return in.readAllBytes();
			} catch (IOException e) {
				throw new TSDataAccessException("Could not fetch " + url + ": " + e, e);
			}
		}
		if (!path.equals("/db/System/configxml")) {
			throw new TSDataAccessException("Nothing to download at " + path);
		}
		try {
			synchronized (data) {
				return Files.readAllBytes(dataFile.toPath());
			}
		} catch (IOException e) {
			throw new TSDataAccessException("Could not read " + dataFile, e);
		}
	}

	/**
	 * An upload to /db/System/configxml replaces the data file and reloads it; an implicit file is
	 * stored at its url (an FTP upload or an HTTP PUT).
	 */
	private void receiveConfiguration(String path, String url, byte[] bytes) throws TSDataAccessException {
		if (IMPLICIT_FILE.matcher(path).matches() && bytes != null) {
			try {
				URLConnection connection = new URL(url).openConnection();
				connection.setDoOutput(true);
				if (connection instanceof HttpURLConnection http) {
					http.setRequestMethod("PUT");
				}
				try (OutputStream out = connection.getOutputStream()) {
					out.write(bytes);
				}
				if (connection instanceof HttpURLConnection http && http.getResponseCode() >= 300) {
					throw new IOException("HTTP " + http.getResponseCode());
				}
			} catch (IOException e) {
				throw new TSDataAccessException("Could not store " + url + ": " + e, e);
			}
			return;
		}
		if (!path.equals("/db/System/configxml") || bytes == null) {
			throw new TSDataAccessException("Nothing to upload to " + path);
		}
		try {
			synchronized (data) {
				Files.write(dataFile.toPath(), bytes);
				data.reload();
			}
		} catch (IOException e) {
			throw new TSDataAccessException("Could not write " + dataFile, e);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
