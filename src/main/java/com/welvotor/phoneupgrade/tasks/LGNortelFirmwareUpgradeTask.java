package com.welvotor.phoneupgrade.tasks;

import com.welvotor.phoneupgrade.PhoneInfo;
import com.welvotor.phoneupgrade.PhoneUpgradeMain;

import java.util.List;

/**
 * Waits for the upgrade to start and finish on phones already pointed at this PC's TFTP server.
 */
public class LGNortelFirmwareUpgradeTask extends AbstractUpgradeTask {
    
    /**
     * Wait at most 60s between files.
     */
    public static final int BETWEEN_FILE_TIMEOUT = 60000;
    
    /**
     * Wait at most 5m for firmware upgrade to finish after all files sent.
     */
    public static final int UPGRADE_FINISH_TIMEOUT = 300000;

    /**
     * The minimum number of files to be downloaded for the upgrade to have 
     * started properly.
     */
    public static final int MIN_FILES_FOR_UPGRADE_STARTED = 2;
    
    public LGNortelFirmwareUpgradeTask(List<PhoneInfo> phoneInfoList) {
        super(phoneInfoList);
    }

    @Override
    public String getName() {
        return getMessage("UPGRADE_FIRMWARE_TASK_NAME");
    }

    @Override
    public TaskStatus process() {
        
        TaskStatus status = TaskStatus.DONE;
        
        // wait for files
        if (!waitForFiles(MIN_FILES_FOR_UPGRADE_STARTED, BETWEEN_FILE_TIMEOUT)) {
            // Fewer than 2 sends, each within 60s of the last: the server is cleared, the phones
            // are rebooted, and the result is WARN.
            appendError("UPGRADE_FIRMWARE_NOT_STARTED");
            // The port is ignored when clearing.
            setPhoneUpgradeAddress(null, PhoneUpgradeMain.TFTP_PORT);
            rebootPhone();
            status = TaskStatus.WARN;
        } else {
            // clear config server, reset back to TFTP server
            setPhoneUpgradeAddress(null, PhoneUpgradeMain.TFTP_PORT);
        }
        
        // wait for config file to be sent
        if (!waitForFile(
            getPhoneInfo().getPhoneType().getConfigFile(getPhoneInfo()), 
            UPGRADE_FINISH_TIMEOUT)) {
            // The expected file is the first phone's config, and it must be sent within 5 minutes.
            // This wait also runs when the upgrade did not start.
            appendError("UPGRADE_FIRMWARE_TIMEOUT");
            status = TaskStatus.WARN;
        }
        
        return status;
    }
}
