package com.welvotor.phoneupgrade.tasks;

import com.welvotor.common.Task;
import com.welvotor.phoenix.data.CommunicationManager;
import com.welvotor.phoenix.data.DataManager;
import com.welvotor.phoenix.data.TSDataAccessException;
import com.welvotor.phoenix.data.impl.CommandBunch;
import com.welvotor.phoenix.data.impl.CommandEntry;
import com.welvotor.phoneupgrade.PhoneInfo;
import com.welvotor.phoneupgrade.PhoneUpgradeMain;
import com.welvotor.phoneupgrade.SupportedPhoneType;
import com.welvotor.util.TFTPEventListener;
import com.welvotor.util.TFTPThread;
import com.welvotor.util.api.TSNativeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;

/**
 * Base for the upgrade tasks. It listens to the shared TFTP server only while a waitForFile(s)
 * call runs. Those waits and onFileSent all synchronize on this task, and wait() releases the
 * monitor so sends can be recorded. Every operation applies to all phones in phoneInfoList.
 */
public abstract class AbstractUpgradeTask extends Task implements TFTPEventListener {
    /*
     * The Proxy Box DB path
     */
    private static final String GET_PROXY_BOX_PATH = "/db/System/ipConfig/proxy";
    
    /*
     * The command to set the upgrade server and port
     */
    private static final String SET_UPGRADE_SERVER_CMD =
        "/db/localExt[{0}]/box[{1}]/setPhoneUpdateServerCommand";
    
    /*
     * The command to reboot an extension
     */
    private static final String REBOOT_PHONE_CMD = 
        "/db/System/reboot/rebootPhoneCommand";
    
    /*
     * The extension ID format
     */
    private static final String EXT_ID_FMT = "EXT_BOX{0}_POS{1}";
    
    /**
     * The port for cfg server.
     */
    public static int CONFIG_DOWNLOAD_PORT = 8484;
    
    /**
     * The prefix for configuration downloads from cfg server
     */
    public static String DOWNLOAD_PREFIX = "/phoneCfg/";
    
    /**
     * Upper-cased names still expected by the current waitForFiles call; onFileSent removes them
     * as they are sent.
     */
    private List<String> filesToSend = new ArrayList<String>();
    /**
     * Counts every file sent since this task was created, from any phone and under any name; it is
     * never reset between waits.
     */
    private int numFilesSent = 0;
    /**
     * Time of the most recent send. It is 0 until the first one, so waitForFiles(int, int) stops
     * after its first wait if nothing has been sent.
     */
    private long lastFileSentAt = 0;
    
    private TFTPThread tftpServer = PhoneUpgradeMain.getTftpServer();
    private CommunicationManager communicationManager = 
        PhoneUpgradeMain.getCommunicationManager();
    
    private List<PhoneInfo> phoneInfoList;
    
    /**
     * The list is kept as given, not copied; onFileSent updates the phone URLs of its entries.
     */
    public AbstractUpgradeTask(List<PhoneInfo> phoneInfoList) {
        this.phoneInfoList = phoneInfoList;
    }
    
    /**
     * Sets the TFTP Server address the phone will download firmware from.
     * 
     * When serverAddress is null or empty, the address is cleared.
     * 
     * @param serverAddress the address to set
     * @param serverPort the port the server is running on
     * 
     * @return true if the address was set, false on failure
     */
    protected final boolean setPhoneUpgradeAddress(String serverAddress, int serverPort) {
        
        String server;
        // Null and "" both clear the server. The port is then sent as "", so serverPort has no
        // effect.
        if ((serverAddress == null) || (serverAddress.length() == 0)) {
            server = "";
            // clear config server info
            appendInfo("RESET_UPGRADE_SERVER_INFO");
        } else {
            server = serverAddress;
            appendInfo("CHANGE_UPGRADE_SERVER_INFO", server);
        }
        
        // get the Proxy Box ID
        try {
            DataManager dataManager = communicationManager.getDataManager();
            // The proxy value must contain an underscore; the segment after the first one is the
            // box ID, e.g. "X_4" gives "4". With no underscore, indexing [1] throws
            // ArrayIndexOutOfBoundsException.
            String proxyBoxID = dataManager.get(GET_PROXY_BOX_PATH).split("_")[1];
            
            // create command bunch
            CommandBunch commandBunch = new CommandBunch();
            
            // One command per phone, all sent together by the single execute call below.
            for (PhoneInfo phoneInfo : phoneInfoList) {
                int extID = phoneInfo.getExtId();
                int boxID = phoneInfo.getBoxId();
                String configCommandPath = MessageFormat.format(
                    SET_UPGRADE_SERVER_CMD, extID, boxID);
       
                // set the CommandEntry
                CommandEntry commandEntry = new CommandEntry(configCommandPath);
                commandEntry.getParamters().put("proxyBoxID", proxyBoxID);
                commandEntry.getParamters().put("fqdn", server);
                
                // The port goes out only with a non-empty server; a clear sends an empty port.
                if ((server != null) && (server.length() > 0)) {
                    commandEntry.getParamters().put("port", String.valueOf(serverPort));
                } else {
                    commandEntry.getParamters().put("port", "");
                }
                
                // add entry to bunch
                commandBunch.add(commandEntry);
            }
            
            dataManager.execute(commandBunch);
            
            return true;
        } catch (TSDataAccessException ex) {
            // A failure in either get or execute ends here; if get fails, nothing is sent.
            appendInfo("CHANGE_UPGRADE_SERVER_FAILED", ex, new Object[0]);
            return false;
        }
    }
    
    /**
     * Reboot the phone.
     *
     * @return true if the phone was rebooted successfully.
     */
    protected final boolean rebootPhone() {
        try {
            CommandEntry entry = new CommandEntry(REBOOT_PHONE_CMD);
            StringBuilder buildExtList = new StringBuilder();
            
            for (PhoneInfo phoneInfo : phoneInfoList) {
                int extID = phoneInfo.getExtId();
                int boxID = phoneInfo.getBoxId();
              
                appendInfo("REBOOT_EXT_INFO", extID, boxID);
                // Box comes first, then position: box 2, ext 5 gives "EXT_BOX2_POS5".
                String extId = MessageFormat.format(EXT_ID_FMT, boxID, extID);
                buildExtList.append(extId).append(",");
            }
            // Drops the trailing comma, e.g. "EXT_BOX1_POS2,EXT_BOX1_POS3". This needs at least
            // one phone: with an empty list the new length would be -1 and setLength throws.
            buildExtList.setLength(buildExtList.length() - 1);
            entry.setValue(buildExtList.toString());
            
            // One reboot command carries every extension.
            communicationManager.getDataManager().execute(entry);
        } catch (TSDataAccessException ex) {
            appendInfo("REBOOT_EXT_FAILED", ex, new Object[0]);
            return false;
        }
        
        return true;
    }
    
    /**
     * Downloads the configuration file of each phone from the cfg server and
     * places it in the TFTP root.
     * 
     * @param address the config server address
     * 
     * @return true on success, false on failure
     */
    protected final boolean downloadConfiguration(String address) {
        // Stops at the first phone whose download fails. Files already written for earlier phones
        // stay in the TFTP root.
        for (PhoneInfo phoneInfo : phoneInfoList) {
            SupportedPhoneType phoneType = phoneInfo.getPhoneType();
            String configFile = phoneType.getConfigFile(phoneInfo);
            String remoteFile = DOWNLOAD_PREFIX + configFile;
            File destination = new File(phoneType.getTFTPRootDir(), configFile);
            appendInfo("DOWNLOAD_CONFIG_INFO", remoteFile, destination.getPath());
            
            TFTPClient client = new TFTPClient();
            
            try {
                // open binds the local socket to CONFIG_DOWNLOAD_PORT. receiveFile with a host
                // name sends the request to that host's standard TFTP port.
                client.open(CONFIG_DOWNLOAD_PORT);
                // The parent directory must exist before FileOutputStream can create the file.
                destination.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(destination)) {
                    client.receiveFile(remoteFile, TFTP.BINARY_MODE, out, address);
                }
                client.close();
            } catch (Exception ex) {
                // Any exception, including an unresolvable address, ends the whole download. The
                // file is closed, and so is the client, so that the next download can bind
                // CONFIG_DOWNLOAD_PORT again.
                client.close();
                appendInfo("DOWNLOAD_CONFIG_FAILED", ex, new Object[0]);
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Waits for a specified file to be sent to the phone or the timeout
     * period to expire, whichever comes first.
     * 
     * @param fileName the fileName to wait for
     * @param timeout the timeout in milliseconds
     * 
     * @return true if the file was sent, false on timeout
     */
    protected final synchronized boolean waitForFile(String fileName,
        int timeout) {
       
        return waitForFiles(Arrays.asList(new String[] { fileName }), timeout);
    }
    
    /**
     * Waits for a specified set files to be sent to the phone or the timeout 
     * period to expire, whichever comes first.
     * 
     * @param fileNames the fileNames to wait for
     * @param timeout the timeout in milliseconds
     * 
     * @return true if the files were sent, false on timeout
     */
    protected final synchronized boolean waitForFiles(Collection<String> fileNames,
        int timeout) {
       
        // Registered while this thread holds the monitor, so onFileSent blocks until wait()
        // releases it. No send is recorded before filesToSend is filled.
        tftpServer.addTFTPEventListener(this);
        filesToSend.clear();
        
        for (String fileName : fileNames) {
            // Upper-cased because onFileSent compares upper-cased names, which makes the match
            // case-insensitive.
            filesToSend.add(fileName.toUpperCase());
        }
        
        appendInfo("WAIT_FOR_FILES_INFO", fileNames, timeout / 1000);
        long startTime = System.currentTimeMillis();
        long endTime = startTime + timeout;
        do {
            try {
                // wait(0) blocks until notified, so a timeout of 0 waits for the first send; a
                // negative timeout makes wait throw. The loop condition keeps later waits
                // positive.
                wait(endTime - startTime);
            } catch (InterruptedException ex) {
                // this is ok, retry.
            }
            // Wakeups from notifyAll, interrupts and spurious returns all re-check the list and
            // the deadline.
            startTime = System.currentTimeMillis();
            
        } while (!filesToSend.isEmpty() && endTime > startTime);
        tftpServer.removeTFTPEventListener(this);
        
        if (!filesToSend.isEmpty()) {
            appendInfo("WAIT_FOR_FILES_FAILED");
            return false;
        }
        
        appendInfo("WAIT_FOR_FILES_DONE");
        return true;
    }
    
    /**
     * Waits for the timeout period to expire or for a certain number of 
     * files to be sent to the phone. The countdown restarts each time a
     * file is sent.
     * 
     * @param fileCount the total number of files to wait for
     * @param timeout the timeout in milliseconds
     * 
     * @return true if the files were sent, false on timeout
     */
    protected final synchronized boolean waitForFiles(int fileCount, int timeout) {
        
        tftpServer.addTFTPEventListener(this);
        appendInfo("WAIT_FOR_NUM_FILES_INFO", fileCount);
        long startTime = System.currentTimeMillis();
        long endTime = startTime + timeout;
        
        // The loop always waits once before it checks the count.
        do {            
            appendInfo("WAIT_FOR_FILES_BETWEEN_INFO", (endTime - startTime) / 1000);
            try {
                wait(endTime - startTime);
            } catch (InterruptedException ex) {
                // this is ok, retry.
            }
            startTime = System.currentTimeMillis();
            // The deadline is timeout after the last send: a file at t=10s with a 60000 ms timeout
            // moves it to 70s. Before any send lastFileSentAt is 0, so the deadline is already
            // past and the loop ends.
            endTime = lastFileSentAt + timeout;
        } while ((numFilesSent < fileCount) && (endTime > startTime));
        
        tftpServer.removeTFTPEventListener(this);
        
        if (numFilesSent < fileCount) {
            appendInfo("WAIT_FOR_NUM_FILES_FAILED", numFilesSent, fileCount);
            return false;
        }
        appendInfo("WAIT_FOR_NUM_FILES_DONE", numFilesSent, fileCount);
        return true;
    }
    
    /**
     * Does nothing in this implementation.
     * 
     * @see com.welvotor.util.TFTPEventListener#onFileReceived(
     * java.net.InetAddress, java.lang.String)
     */
    public void onFileReceived(InetAddress address, String name) {
        // do nothing
    }

    /**
     * Update the number of files sent and the file names that are waiting to be sent.
     * 
     * @see com.welvotor.util.TFTPEventListener#onFileSent(java.net.InetAddress, 
     * java.lang.String)
     */
    public synchronized void onFileSent(InetAddress address, String name) {
        
        if ((name.startsWith("\\")) || (name.startsWith("/"))) {
            // Strips one leading separator so "/DirList.txt" matches "DIRLIST.TXT".
            name = name.substring(1);
        }
        String checkedName = name.toUpperCase();
        
        // Removes one matching entry. Names that were not waited for are still counted below.
        filesToSend.remove(checkedName);
        numFilesSent++;
        lastFileSentAt = System.currentTimeMillis();
        // Wakes the waiting thread so it re-checks its condition.
        notifyAll();
        
        // get the mac for this ip address
        String ipAddress = address.getHostAddress();
        // Maps the sender's IP to a MAC, then records that IP as the URL of every phone with that
        // MAC. With no match, nothing changes.
        String macAddress = TSNativeUtil.findMacForIP(ipAddress);
        
        // check phones that match the mac
        for (PhoneInfo phoneInfo : phoneInfoList) {
            if (phoneInfo.getMacAddress().equalsIgnoreCase(macAddress)) {
                logger.info("Updating phone [" + macAddress + "] with IP " + ipAddress);
                
                // update the URL
                phoneInfo.setPhoneURL(ipAddress);
            }
        }
    }
    
    /**
     * Configure TFTP server.
     * 
     * @return always true
     */
    protected final boolean configureTFTPServer() {
        // Uses the first phone's type for the whole task, so all phones share one TFTP root.
        File baseDir = getPhoneInfo().getPhoneType().getTFTPRootDir();
        appendInfo("CONFIGURE_TFTP_SERVER_INFO", baseDir.getPath());
        PhoneUpgradeMain.getTftpServer().changeDirectory(baseDir);
        
        return true;
    }
    
    /**
     * @return the tftpServer
     */
    public TFTPThread getTftpServer() {
        return tftpServer;
    }

    /**
     * @return the communication manager
     */
    public CommunicationManager getCommunicationManager() {
        return communicationManager;
    }

    /**
     * @return the phoneInfo list
     */
    public List<PhoneInfo> getPhoneInfoList() {
        return phoneInfoList;
    }

    /**
     * @return the phoneInfo
     */
    public PhoneInfo getPhoneInfo() {
        // Requires a non-empty list; get(0) throws otherwise.
        return phoneInfoList.get(0);
    }
}
