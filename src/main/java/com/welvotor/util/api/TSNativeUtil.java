/*
 * Answers two questions from the operating system. One is whether some process runs a given
 * executable, found by scanning ProcessHandle. The other is which MAC address the ARP table in
 * /proc/net/arp lists for an IP, found by parsing that file. The two methods share no state.
 */
package com.welvotor.util.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Look-ups in the operating system: running processes and the ARP table.
 */
public class TSNativeUtil {

	/** The kernel's ARP table: IP address, HW type, flags, HW address, mask, device. */
	private static final File ARP_TABLE = new File("/proc/net/arp");

	/**
	 * @return true while a running process's executable has the file name exeName, ignoring case
	 */
	public static boolean findProcess(String exeName) {
		// A process whose command the platform does not report counts as no match. Only the file
		// name is compared, so a command "/usr/bin/Foo" matches "foo".
		return ProcessHandle.allProcesses().anyMatch(process -> process.info().command()
				.map(command -> new File(command).getName().equalsIgnoreCase(exeName)).orElse(false));
	}

	/**
	 * @return the MAC address that the ARP table holds for ip, as 12 upper-case hex digits
	 *         without separators, or null when the table has no complete entry for it
	 */
	public static String findMacForIP(String ip) {
		try {
			List<String> lines = Files.readAllLines(ARP_TABLE.toPath());
			// The first line holds the column titles.
			for (String line : lines.subList(1, lines.size())) {
				String[] columns = line.trim().split("\\s+");
				// Flags 0x0 mark an incomplete entry, whose address is all zeros.
				if (columns.length >= 4 && columns[0].equals(ip) && !"0x0".equals(columns[2])) {
					return columns[3].replace(":", "").toUpperCase();
				}
			}
		} catch (IOException e) {
			// no ARP table on this machine
		}
		return null;
	}
}
