/*
 * Describes each supported phone model by three strings: a pattern that turns a MAC address into a
 * config file name, a subdirectory under the tftp folder, and a regex whose first group is the
 * firmware version in a user agent. Each constant also builds its ordered list of upgrade tasks
 * for a group of phones. Model strings and constant names convert into each other by swapping
 * hyphens and underscores. The bundled firmware version is the name of the chosen TFTP directory,
 * read on first request and then cached in that constant.
 */
package com.welvotor.phoneupgrade;

import com.welvotor.common.Task;
import com.welvotor.phoneupgrade.tasks.LGNortelFirmwareUpgradeTask;
import com.welvotor.phoneupgrade.tasks.LGNortelInitializeSystemTask;
import com.welvotor.phoneupgrade.tasks.RTXFirmwareUpgradeTask;
import com.welvotor.phoneupgrade.tasks.RTXInitializeSystemTask;
import com.welvotor.phoneupgrade.tasks.RebootPhoneTask;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Enum that specifies phone specific information.
 * 
 */
public enum SupportedPhoneType {
    /**
     * The config file pattern takes the phone's MAC address as {0}, so a MAC of 001122334455 gives
     * "Config/001122334455.cfg". Group 1 of the version pattern captures the text after
     * "WelvoTor 850i/" up to the next whitespace.
     */
    RTX_3080("Config/{0}.cfg", "TS_R", ".*WelvoTor\\ 850i/(\\S*).*") {
        @Override
        public List<Task> getUpgradeTasks(List<PhoneInfo> selectedPhones, String pcAddress) {
            return getRTXUpgradeTasks(selectedPhones, pcAddress);
        }
    },
    /**
     * Here the config file name is the MAC address itself. Group 1 captures the text after "V:" up
     * to the next whitespace. Both LG Nortel models share the TS_L directory, the regex and the
     * task list.
     */
    LG_NORTEL_8830("{0}", "TS_L", ".*V:(\\S*).*") {
        @Override
        public List<Task> getUpgradeTasks(List<PhoneInfo> selectedPhones, String pcAddress) {
            return getLGNortelUpgradeTasks(selectedPhones, pcAddress);
        }
    },
    LG_NORTEL_8815("{0}", "TS_L", ".*V:(\\S*).*") {
        @Override
        public List<Task> getUpgradeTasks(List<PhoneInfo> selectedPhones, String pcAddress) {
            return getLGNortelUpgradeTasks(selectedPhones, pcAddress);
        }
    },
    /**
     * Returns an empty task list, so a group of this type has no upgrade steps.
     */
    NOT_SUPPORTED("", "", "") {
        @Override
        public List<Task> getUpgradeTasks(List<PhoneInfo> selectedPhones, String pcAddress) {
            return new ArrayList<Task>();
        }
    };

    /**
     * Builds a new task list on each call, in the order the tasks are meant to run for the given
     * group of phones.
     */
    public abstract List<Task> getUpgradeTasks(List<PhoneInfo> selectedPhones, String pcAddress);

    private static Logger logger = Logger.getLogger(SupportedPhoneType.class);

    private String configFilePattern;
    private String tftpDir;
    private String versionRegex;
    /**
     * Stays null until the first call to getBundledFirmwareVersion, then holds the cached value.
     */
    private String bundledFirmwareVersion;

    /**
     * This is a relative path, so it resolves against the process working directory.
     */
    public final File TFTP_ROOT = new File("tftp");

    private SupportedPhoneType(String configFilePattern, String tftpDir, String versionRegex) {
        this.configFilePattern = configFilePattern;
        this.tftpDir = tftpDir;
        this.versionRegex = versionRegex;
    }

    /**
     * RTX_3080 becomes "RTX-3080".
     */
    public static String getModelString(SupportedPhoneType phoneType) {
        return phoneType.toString().replaceAll("_", "-");
    }

    /**
     * "LG-NORTEL-8830" maps to LG_NORTEL_8830. Any unknown name, and also null (its
     * NullPointerException is caught), yields NOT_SUPPORTED.
     */
    public static SupportedPhoneType getModelEnum(String modelEnum) {
        try {
            return SupportedPhoneType.valueOf(modelEnum.replaceAll("-", "_"));
        }
        catch (Exception e) {
            return NOT_SUPPORTED;
        }
    }

    public boolean isSupported() {
        return this != NOT_SUPPORTED;
    }

    /**
     * Gets the configuration file for the phone.
     * 
     * @param phone
     *            the phone to find the configuration file for
     * @return the name of the configuration file
     */
    public String getConfigFile(PhoneInfo phone) {
        String macAddress = phone.getMacAddress();
        String configFile = MessageFormat.format(configFilePattern, macAddress);
        logger.info("Found Configuration File for " + getModelString(this) + ": " + configFile);
        return configFile;
    }

    public File getTFTPRootDir() {
        File file = new File(TFTP_ROOT, tftpDir);
        logger.info("Found base TFTP directory for " + getModelString(this) + ": " + file.getPath());
        // listFiles returns null when the directory is missing or is not a directory. The last
        // entry by name is taken, and the base directory is returned when nothing is listed.
        File[] listFiles = file.listFiles();
        if (listFiles != null && listFiles.length >= 1) {
            // File ordering compares path names as strings, character by character.
            Arrays.sort(listFiles);
            file = listFiles[listFiles.length - 1];
            logger.info("Found TFTP directory using: " + file.getPath());
        }
        else {
            logger.info("Could not find TFTP directory using: " + file.getPath());
        }
        return file;
    }

    public String getBundledFirmwareVersion() {
        // The version is loaded lazily and then cached, so a directory added after the first call
        // is not seen.
        if (bundledFirmwareVersion == null) {
            loadBundledFirmwareVersion();
        }
        return bundledFirmwareVersion;
    }

    /**
     * Steps run in order: initialise the system with the PC address, reboot the phones, then
     * upgrade the firmware. Only the RTX variant passes the PC address to its firmware step.
     */
    public List<Task> getLGNortelUpgradeTasks(List<PhoneInfo> selectedPhones, String pcAddress) {
        ArrayList<Task> upgradeTasks = new ArrayList<Task>();
        upgradeTasks.add(new LGNortelInitializeSystemTask(selectedPhones, pcAddress));
        upgradeTasks.add(new RebootPhoneTask(selectedPhones));
        upgradeTasks.add(new LGNortelFirmwareUpgradeTask(selectedPhones));
        return upgradeTasks;
    }

    public List<Task> getRTXUpgradeTasks(List<PhoneInfo> selectedPhones, String pcAddress) {
        ArrayList<Task> upgradeTasks = new ArrayList<Task>();
        upgradeTasks.add(new RTXInitializeSystemTask(selectedPhones, pcAddress));
        upgradeTasks.add(new RebootPhoneTask(selectedPhones));
        upgradeTasks.add(new RTXFirmwareUpgradeTask(selectedPhones, pcAddress));
        return upgradeTasks;
    }

    public String extractVersionFromUserAgent(PhoneInfo phone, String userAgent) {
        logger.info("Extract version information for " + getModelString(this) + " from " + userAgent);
        Pattern pattern = Pattern.compile(versionRegex);
        Matcher matcher = pattern.matcher(userAgent);
        String version = "";

        // matches() must cover the whole user agent, which is why each regex starts and ends with
        // ".*". When there is no match, the empty string is returned.
        if (matcher.matches()) {
            version = matcher.group(1);
            logger.info("Found version " + version);
        }
        else {
            logger.error("Version regex " + versionRegex + " did not match " + userAgent);
        }
        return version;
    }

    public void loadBundledFirmwareVersion() {
        // For example, if tftp/TS_R holds "1.2" and "1.3", the version is "1.3". If the directory
        // is empty or missing, the version is "TS_R" itself.
        bundledFirmwareVersion = getTFTPRootDir().getName();
    }

}
