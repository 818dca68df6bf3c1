/*
 * Prepares the listed phones for an upgrade in four steps run in order. It points the TFTP server
 * at the phone type's root directory and clears each phone's upgrade server. It then fetches each
 * phone's configuration file from the config server into that root, and finally makes the given PC
 * each phone's upgrade server. The first step that fails ends the task with FAILED, so no later
 * step runs.
 */
package com.welvotor.phoneupgrade.tasks;

import com.welvotor.phoneupgrade.PhoneInfo;
import com.welvotor.phoneupgrade.PhoneUpgradeMain;

import java.util.List;

public class LGNortelInitializeSystemTask extends AbstractUpgradeTask {
    
    /**
     * Written to every listed phone as its upgrade server; a null or empty value would clear it
     * instead.
     */
    private String pcAddress;
    
    public LGNortelInitializeSystemTask(List<PhoneInfo> phoneInfoList, String pcAddress) {
        super(phoneInfoList);
        this.pcAddress = pcAddress;
    }
    
    @Override
    public String getName() {
        return getMessage("INITIALIZE_UPGRADE_TASK_NAME");
    }
    
    @Override
    public TaskStatus process() {
        
        // get the cfg server host portion
        String connectionInfo = getCommunicationManager().getSystemConnectionInfo();
        String configServerAddress = connectionInfo.split(":")[0];
        
        // configure the TFTP server
        if (!configureTFTPServer()) {
            appendError("CONFIGURE_TFTP_SERVER_FAILED");
            return TaskStatus.FAILED;
        }
        
        // clear manual config address
        if (!setPhoneUpgradeAddress(null, PhoneUpgradeMain.TFTP_PORT)) {
            appendError("CHANGE_UPGRADE_SERVER_FAILED");
            return TaskStatus.FAILED;
        }
        
        // get the configuration
        if (!downloadConfiguration(configServerAddress)) {
            appendError("DOWNLOAD_CONFIG_FAILED");
            return TaskStatus.FAILED;
        }
        
        // call function to change upgrade server
        if (!setPhoneUpgradeAddress(pcAddress, PhoneUpgradeMain.TFTP_PORT)) {
            appendError("CHANGE_UPGRADE_SERVER_FAILED");
            return TaskStatus.FAILED;
        }
        
        return TaskStatus.DONE;
    }
}
