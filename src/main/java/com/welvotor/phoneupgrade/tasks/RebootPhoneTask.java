/*
 * Reboots the listed phones and then waits for a TFTP send as a sign that one has come back.
 */
package com.welvotor.phoneupgrade.tasks;

import com.welvotor.phoneupgrade.PhoneInfo;

import java.util.List;

public class RebootPhoneTask extends AbstractUpgradeTask {

    /**
     * Wait at most 120s for initial file.
     */
    public static final int INITIAL_FILE_TIMEOUT = 120000;
    
    public RebootPhoneTask(List<PhoneInfo> phoneInfoList) {
        super(phoneInfoList);
    }

    @Override
    public String getName() {
        return getMessage("REBOOT_TASK_NAME");
    }
    
    @Override
    public TaskStatus process() {

        // reboot the phone
        if (!rebootPhone()) {
            appendError("REBOOT_EXT_FAILED");
            // Clears every phone's upgrade server; the port is ignored because an empty address
            // sends an empty port. The result is not checked.
            setPhoneUpgradeAddress(null, 0);
            return TaskStatus.FAILED;
        }
        
        // wait for initial file
        if (!waitForFiles(1, INITIAL_FILE_TIMEOUT)) {
            appendError("REBOOT_WAIT_FOR_FILE_FAILED");
            setPhoneUpgradeAddress(null, 0);
            return TaskStatus.FAILED;
        }
        
        return TaskStatus.DONE;
    }
}
