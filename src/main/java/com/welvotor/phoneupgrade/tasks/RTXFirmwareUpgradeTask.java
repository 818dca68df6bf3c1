package com.welvotor.phoneupgrade.tasks;

import com.welvotor.common.GenericInfoDialog;
import com.welvotor.phoneupgrade.PhoneInfo;
import com.welvotor.phoneupgrade.PhoneUpgradeMain;
import com.welvotor.util.SIPHelper;

import java.util.List;

/**
 * Starts the firmware upgrade with a SIP NOTIFY, waits for the user to confirm completion, then
 * reloads configs and reboots the phones.
 */
public class RTXFirmwareUpgradeTask extends AbstractUpgradeTask {

    /**
     * Wait at most 60s between files.
     */
    public static final int BETWEEN_FILE_TIMEOUT = 60000;
    
    /**
     * Wait at most 20m for firmware upgrade to finish after all files sent.
     */
    public static final int UPGRADE_FINISH_TIMEOUT = 1200000;
    
    /**
     * The minimum number of files to be downloaded for the upgrade to have 
     * started properly.
     */
    public static final int MIN_FILES_FOR_UPGRADE_STARTED = 2;
    
    /**
     * The upgrade started file.
     */
    public static final String UPGRADE_STARTED_FILE = "DirList.txt";
    
    private String pcAddress;
    
    private boolean upgradeConfirmed = false;
    
    /**
     * Creates a firmware upgrade task.
     * 
     * @param phoneInfoList the info for the phones being upgraded
     * @param pcAddress the PC that is running the phone upgrade application
     */
    public RTXFirmwareUpgradeTask(
        List<PhoneInfo> phoneInfoList,
        String pcAddress) {
        
        super(phoneInfoList);
        this.pcAddress = pcAddress;
    }
    
    @Override
    public String getName() {
        return getMessage("UPGRADE_FIRMWARE_TASK_NAME");
    }

    /**
     * Synchronized because wait(2000) and the dialog poll need this task's monitor. The nested
     * wait methods re-enter it, and each wait releases it so onFileSent can run.
     */
    @Override
    synchronized public TaskStatus process() {
        
        // get the cfg server host portion
        String connectionInfo = getCommunicationManager().getSystemConnectionInfo();
        String configServerAddress = connectionInfo.split(":")[0];
        
        TaskStatus status = TaskStatus.DONE;
        
        // delay the NOTIFY some
        try {
            wait(2000);
        } catch (InterruptedException e) {
            logger.warn("Failed to wait before sending NOFITY", e);
        }
        
        // try to send NOTIFY
        try {
            appendInfo("UPGRADE_FIRMWARE_TASK_NOTIFY_INFO");
            SIPHelper sip = SIPHelper.getInstance(pcAddress, SIPHelper.DEFAULT_SIP_LISTEN_PORT);
            sip.startIfRequired();
            sip.sendNotifyToUpgradeFW(getPhoneInfo());
            appendInfo("UPGRADE_FIRMWARE_TASK_NOTIFY_DONE");
        } catch (Exception ex) {
            // keep going
            appendError("UPGRADE_FIRMWARE_TASK_NOTIFY_FAILED", ex, new Object[0]);
            // The task continues after a failed NOTIFY.
            status = TaskStatus.FAILED;
        }
        
        // wait for initial files. A later problem is a warning, unless the NOTIFY has failed.
        if (!waitForFile(UPGRADE_STARTED_FILE, BETWEEN_FILE_TIMEOUT)) {
            appendError("UPGRADE_FIRMWARE_TASK_INTIAL_FILE_FAILED");
            status = status.isFailure() ? status : TaskStatus.WARN;
        }
        
        // wait for files
        if (!waitForFiles(MIN_FILES_FOR_UPGRADE_STARTED, BETWEEN_FILE_TIMEOUT)) {
            // numFilesSent already includes the sends seen during the previous wait, so this count
            // runs from task start: the list file and at least one firmware file.
            appendError("UPGRADE_FIRMWARE_NOT_STARTED");
            status = status.isFailure() ? status : TaskStatus.WARN;
        }
        
        // ask and block user for confirmation the upgrade FW is finished
        confirmUpgradeComplete();
        
        // clear out manual config address
        if (!setPhoneUpgradeAddress(null, PhoneUpgradeMain.TFTP_PORT)) {
            appendError("RESET_UPGRADE_SERVER_FAILED");
            status = status.isFailure() ? status : TaskStatus.WARN;
        }
        
        // get the configuration
        if (!downloadConfiguration(configServerAddress)) {
            // No error is appended here because downloadConfiguration already reports it. The
            // phones are not rebooted.
            return TaskStatus.FAILED;
        }
        
        // reboot the phone
        if (!rebootPhone()) {
            appendError("REBOOT_EXT_FAILED");
            status = status.isFailure() ? status : TaskStatus.WARN;
        }

        return status;
    }
    
    /**
     * Shows a non-modal dialog and polls every 500 ms until it is disposed, with no timeout. wait
     * releases the monitor between checks.
     */
    private void confirmUpgradeComplete() {
        appendInfo("UPGRADE_FIRMWARE_CONFIRM_START");
        GenericInfoDialog dlg = new GenericInfoDialog(false,  
            PhoneUpgradeMain.getMainFrame(),  
            null,  
            "RTX_UPGRADE_WAIT_INFO") {
            
            protected String getCloseButtonId() {
                return "DONE_BUTTON";
            }
            
            public void dispose() {
                // The flag is never reset, so a second call to confirmUpgradeComplete returns
                // right after showing its dialog.
                upgradeConfirmed = true;
                super.dispose();
            }
        };
        dlg.setVisible(true);
        
        // block until the dialog returns
        while (!upgradeConfirmed) {
            try {
                wait(500);
            } catch (InterruptedException ex) {
                // ok, keep checking
            }
        }
        appendInfo("UPGRADE_FIRMWARE_CONFIRM_DONE");
    }
}
