/*
 * Part of the phone-system stand-in (the README names it): a stand-in for one phone device, an
 * LG-Nortel phone or an RTX base, at the phone's own address in the lab. It answers SIP over UDP
 * and, after a reboot, fetches what its upgrade server offers by TFTP, as the phones do.
 */
package com.welvotor.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PhoneDevice {

	/** How long a boot, a flash and the pause between two fetched files take, in milliseconds. */
	private static final long BOOT = 1500;
	private static final long FLASH = 2000;
	private static final long BETWEEN_FILES = 1000;

	private final PhoneSystemStandIn system;
	/** The first extension path ("/db/localExt[e]/box[b]/") of the phone, for its data. */
	private final String extensionPath;
	private final String mac;
	private final String model;
	private final InetAddress address;
	private final DatagramSocket sip;
	private volatile String version;
	/** The upgrade server (host:port) that the phone booted with, or null. */
	private volatile String bootServer;

	public PhoneDevice(PhoneSystemStandIn system, String extensionPath, String mac, String model, String url, int sipPort,
			String version) throws IOException {
		this.system = system;
		this.extensionPath = extensionPath;
		this.mac = mac;
		this.model = model;
		this.version = version;
		this.address = InetAddress.getByName(url);
		this.sip = new DatagramSocket(new InetSocketAddress(address, sipPort));
		Thread thread = new Thread(this::answerSip, "phone " + mac);
		thread.setDaemon(true);
		thread.start();
	}

	private boolean isRTX() {
		return model.startsWith("RTX");
	}

	/** The User-Agent, in the form the program reads a phone's version from. */
	private String userAgent() {
		return isRTX() ? "WelvoTor 850i/" + version : model + " V:" + version;
	}

	private void answerSip() {
		byte[] buffer = new byte[8192];
		while (!sip.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				sip.receive(packet);
				String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (request.startsWith("SIP/")) {
					continue;
				}
				StringBuilder response = new StringBuilder("SIP/2.0 200 OK\r\n");
				for (String line : request.split("\r\n")) {
					String name = line.contains(":") ? line.substring(0, line.indexOf(':')).trim() : "";
					if (name.equalsIgnoreCase("To") && !line.contains(";tag=")) {
						response.append(line).append(";tag=").append(mac).append("\r\n");
					} else if (List.of("via", "from", "to", "call-id", "cseq").contains(name.toLowerCase())) {
						response.append(line).append("\r\n");
					}
				}
				response.append("User-Agent: ").append(userAgent()).append("\r\nContent-Length: 0\r\n\r\n");
				byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
				sip.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
				if (request.startsWith("NOTIFY") && request.toLowerCase().contains("\nevent: check-sync") && isRTX()) {
					background(this::checkSync);
				}
			} catch (IOException e) {
				if (!sip.isClosed()) {
					System.err.println("Phone " + mac + ": " + e);
				}
			}
		}
	}

	/** Reboots; after the boot a phone with an upgrade server fetches from it. */
	public void reboot() {
		background(() -> {
			PhoneSystemStandIn.pause(BOOT);
			String server = system.read(extensionPath + "updateServer");
			bootServer = server.isEmpty() ? null : server + ":" + system.read(extensionPath + "updatePort");
			if (bootServer == null) {
				return;
			}
			if (isRTX()) {
				fetch("Config/" + mac + ".cfg");
				return;
			}
			String config = text(fetch(mac));
			List<String> images = new ArrayList<String>();
			for (String line : config.split("\n")) {
				if (line.startsWith("firmware=")) {
					images.addAll(List.of(line.substring("firmware=".length()).trim().split(",")));
				}
			}
			List<byte[]> fetched = new ArrayList<byte[]>();
			for (String image : images) {
				PhoneSystemStandIn.pause(BETWEEN_FILES);
				fetched.add(fetch(image));
			}
			PhoneSystemStandIn.pause(FLASH);
			flash(fetched);
			fetch(mac);
			bootServer = null;
		});
	}

	/** An RTX base fetches DirList.txt, then each file it lists, and flashes them. */
	private void checkSync() throws IOException {
		PhoneSystemStandIn.pause(BETWEEN_FILES);
		List<byte[]> fetched = new ArrayList<byte[]>();
		for (String file : text(fetch("DirList.txt")).split("\\s+")) {
			if (!file.isEmpty()) {
				PhoneSystemStandIn.pause(BETWEEN_FILES);
				fetched.add(fetch(file));
			}
		}
		flash(fetched);
		bootServer = null;
	}

	/** Runs the version that the image for this model names. */
	private void flash(List<byte[]> images) {
		for (byte[] image : images) {
			String text = text(image);
			if (text.contains("\nmodel=" + model + "\n")) {
				version = text.replaceAll("(?s).*\nversion=([^\n]*).*", "$1");
			}
		}
	}

	private byte[] fetch(String name) throws IOException {
		String server = bootServer;
		if (server == null) {
			throw new IOException("no upgrade server");
		}
		String[] hostAndPort = server.split(":");
		return Tftp.get(address, InetAddress.getByName(hostAndPort[0]), Integer.parseInt(hostAndPort[1]), name);
	}

	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private interface Step {
		void run() throws Exception;
	}

	private void background(Step step) {
		new Thread(() -> {
			try {
				step.run();
			} catch (Exception e) {
				System.err.println("Phone " + mac + ": " + e);
			}
		}, "phone " + mac).start();
	}
}
