/*
 * Sends SIP OPTIONS and NOTIFY requests to phones over UDP, and reads each phone's version from
 * the User-Agent header of the OPTIONS reply. getInstance keeps one helper per address and port.
 * startIfRequired must run before any request is sent, because it builds the factories, stack and
 * provider that the request methods use. updateVersionOnPhoneInfo files a phone under its MAC
 * address, which also serves as the Call-ID, and clears its version. The stack's listener later
 * matches the reply's Call-ID to that entry, removes it and sets the version on every phone filed
 * there.
 */
package com.welvotor.util;

import com.welvotor.phoneupgrade.PhoneInfo;

import gov.nist.javax.sip.EventScanner;
import gov.nist.javax.sip.EventWrapper;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.header.UserAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;

public class SIPHelper {
    public static int DEFAULT_SIP_LISTEN_PORT = 5100;

    /**
     * Keys join the address and port with a colon, so each distinct pair gets its own helper;
     * stopAll walks these values.
     */
    private static HashMap<String, SIPHelper> instances = new HashMap<String, SIPHelper>();
    /**
     * Shared by all helpers. Each OPTIONS or NOTIFY takes the current number and moves it on, so
     * the first request gets CSeq 1 and the next gets 2.
     */
    private static long sequenceNum = 1;

    private String serverAddress;
    private int port;
    private SipFactory sipFactory;
    private AddressFactory addressFactory;
    private HeaderFactory headerFactory;
    private MessageFactory messageFactory;
    /**
     * Null until startIfRequired runs and again after stop. startIfRequired and stopAll both test
     * this null.
     */
    private SipStack sipStack;
    private SipProvider sipProvider;
    /**
     * Phones waiting for an OPTIONS reply, keyed by MAC address, which doubles as the request's
     * Call-ID. All PhoneInfo objects sharing a MAC share one set and get the same version. Access
     * is guarded by this helper's lock.
     */
    private HashMap<String, Set<PhoneInfo>> updatingPhoneInfos = new HashMap<String, Set<PhoneInfo>>();

    /**
     * Returns the cached helper for this pair, or creates, stores and returns a new helper that is
     * not yet started.
     */
    public static SIPHelper getInstance(String serverAddress, int port) {
        String key = serverAddress + ":" + port;
        if (instances.containsKey(key)) {
            return instances.get(key);
        } else {
            SIPHelper ret = new SIPHelper(serverAddress, port);
            instances.put(key, ret);
            return ret;
        }
    }

    /**
     * Stopped helpers stay in the map, and startIfRequired can start them again with a fresh
     * stack.
     */
    public static void stopAll() {
        // A helper whose start failed has no stack to stop.
        for (SIPHelper instance : instances.values()) {
            if (instance.sipStack != null) {
                instance.stop();
            }
        }
    }

    /**
     * Only records the address and port; no socket is opened until startIfRequired.
     */
    public SIPHelper(String serverAddress, int port) {
        this.sipFactory = SipFactory.getInstance();
        this.serverAddress = serverAddress;
        this.port = port;
    }

    /**
     * Requires a started helper, since sipStack is cast and used. Resetting it to null lets a
     * later startIfRequired build a new stack.
     */
    public void stop() {
        // The stack's stop marks its event scanner stopped, but the scanner's non-daemon thread
        // keeps waiting for one more event and so keeps the JVM alive. This event, which the
        // listener ignores, wakes it so that it ends.
        EventScanner eventScanner = ((SipStackImpl) this.sipStack).getEventScanner();
        this.sipStack.stop();
        eventScanner.addEvent(new EventWrapper(new IOExceptionEvent(this, this.serverAddress, this.port, "udp"), null));
        this.sipStack = null;
    }

    /**
     * Does nothing while a stack exists. Otherwise it builds the three factories, a stack bound to
     * serverAddress, a UDP listening point on port, and a provider that reports to sipListener.
     * Every helper uses the same STACK_NAME.
     */
    public void startIfRequired() throws Exception {
        if (this.sipStack == null) {
            this.addressFactory = this.sipFactory.createAddressFactory();
            this.headerFactory = this.sipFactory.createHeaderFactory();
            this.messageFactory = this.sipFactory.createMessageFactory();

            Properties propertiesSipStack = new Properties();
            propertiesSipStack.setProperty("javax.sip.STACK_NAME", "Stack0");
            propertiesSipStack.setProperty("javax.sip.IP_ADDRESS", this.serverAddress);
            this.sipStack = this.sipFactory.createSipStack(propertiesSipStack);

            ListeningPoint listenPoint = this.sipStack.createListeningPoint(this.serverAddress, this.port, "udp");
            this.sipProvider = this.sipStack.createSipProvider(listenPoint);
            this.sipProvider.addSipListener(this.sipListener);
        }
    }

    /**
     * Only processResponse acts. Requests, timeouts, terminations and I/O errors, including the
     * wake-up event that stop queues, are ignored.
     */
    private SipListener sipListener = new SipListener() {
        public void processDialogTerminated(DialogTerminatedEvent event) {
        }

        public void processIOException(IOExceptionEvent event) {
        }

        public void processRequest(RequestEvent event) {
        }

        public void processResponse(ResponseEvent responseEvent) {
            // updateVersionOnPhoneInfo set this Call-ID to the phone's MAC address, which is how a
            // reply finds its pending phones.
            CallIdHeader callIdHeader = (CallIdHeader) responseEvent.getResponse().getHeader("Call-ID");
            UserAgent userAgent = (UserAgent) responseEvent.getResponse().getHeader("User-Agent");

            String callId = callIdHeader.getCallId();

            // A response whose Call-ID is not pending, such as a reply to NOTIFY, is ignored, with
            // or without a User-Agent. The stack's threads and the caller's take turns on the map.
            synchronized (SIPHelper.this) {
                if (updatingPhoneInfos.containsKey(callId)) {
                    removePhoneInfoForUpdate(callId, userAgent.getValue());
                }
            }
        }

        public void processTimeout(TimeoutEvent event) {
        }

        public void processTransactionTerminated(TransactionTerminatedEvent event) {
        }
    };

    /**
     * Creates the set for a MAC on first use. Adding the same PhoneInfo again leaves the set
     * unchanged.
     */
    private synchronized void addPhoneInfoForUpdate(PhoneInfo phoneInfo) {
        String mac = phoneInfo.getMacAddress();
        Set<PhoneInfo> phoneInfoSet = updatingPhoneInfos.get(mac);
        if (phoneInfoSet == null) {
            phoneInfoSet = new HashSet<PhoneInfo>();
            updatingPhoneInfos.put(mac, phoneInfoSet);
        }
        phoneInfoSet.add(phoneInfo);
    }

    /**
     * Called only under the helper's lock after containsKey succeeded, so the removed set is
     * present. Because the entry is removed first, a repeated reply with the same Call-ID finds
     * nothing and is ignored. Each phone's own type turns the User-Agent value into its version.
     */
    private void removePhoneInfoForUpdate(String callId, String fw) {
        Set<PhoneInfo> phoneInfoSet = updatingPhoneInfos.remove(callId);
        for (PhoneInfo phoneInfo : phoneInfoSet) {
            phoneInfo.setVersion(phoneInfo.getPhoneType().extractVersionFromUserAgent(phoneInfo, fw));
        }
    }

    /**
     * Requires startIfRequired to have run. The version stays empty until a reply arrives on a
     * stack thread, and the phone stays pending if no reply ever comes. The method returns as soon
     * as the OPTIONS request is sent.
     */
    public void updateVersionOnPhoneInfo(PhoneInfo phoneInfo) throws Exception {
        addPhoneInfoForUpdate(phoneInfo);
        phoneInfo.setVersion("");

        String displayName = phoneInfo.getDisplayName();
        String phoneAddress = phoneInfo.getPhoneURL() + ":" + phoneInfo.getPhonePort();
        SipURI fromAddress = this.addressFactory.createSipURI("TS-PBX", this.sipStack.getIPAddress());

        Address fromNameAddress = this.addressFactory.createAddress(fromAddress);
        fromNameAddress.setDisplayName("TS-PBX");
        FromHeader fromHeader = this.headerFactory.createFromHeader(fromNameAddress, null);

        SipURI toAddress = this.addressFactory.createSipURI(displayName, phoneAddress);
        Address toNameAddress = this.addressFactory.createAddress(toAddress);
        toNameAddress.setDisplayName(displayName);
        ToHeader toHeader = this.headerFactory.createToHeader(toNameAddress, null);

        SipURI requestURI = this.addressFactory.createSipURI(displayName, phoneAddress);
        requestURI.setTransportParam("udp");

        ArrayList<ViaHeader> viaHeaderList = new ArrayList<ViaHeader>();
        ViaHeader viaHeader = headerFactory.createViaHeader(this.sipStack.getIPAddress(), this.port, "udp", null);
        viaHeaderList.add(viaHeader);

        // Uses the MAC address instead of a fresh ID so that the reply can be matched back to
        // updatingPhoneInfos.
        CallIdHeader callIdHeader = this.headerFactory.createCallIdHeader(phoneInfo.getMacAddress());
        CSeqHeader cSeqHeader = this.headerFactory.createCSeqHeader(sequenceNum++, "OPTIONS");
        MaxForwardsHeader maxForwardsHeader = this.headerFactory.createMaxForwardsHeader(70);

        Request request = messageFactory.createRequest(requestURI, "OPTIONS", callIdHeader, cSeqHeader, fromHeader,
                toHeader, viaHeaderList, maxForwardsHeader);

        SipURI contactAddress = this.addressFactory.createSipURI("TS-PBX", this.sipStack.getIPAddress());
        Address contactNameAddress = this.addressFactory.createAddress(contactAddress);
        contactNameAddress.setDisplayName("TS-PBX");
        ContactHeader contactHeader = this.headerFactory.createContactHeader(contactNameAddress);
        request.addHeader(contactHeader);
        this.sipProvider.sendRequest(request);
    }

    /**
     * Requires startIfRequired to have run. The request is addressed to the phone's MAC address
     * rather than its display name. It takes a fresh Call-ID from the provider, so its reply
     * matches no pending entry and is ignored.
     */
    public void sendNotifyToUpgradeFW(PhoneInfo phoneInfo) throws ParseException, InvalidArgumentException, SipException {
        String macAddress = phoneInfo.getMacAddress();
        String phoneAddress = phoneInfo.getPhoneURL() + ":" + phoneInfo.getPhonePort();
        SipURI fromAddress = this.addressFactory.createSipURI("TS-PBX", this.sipStack.getIPAddress());

        Address fromNameAddress = this.addressFactory.createAddress(fromAddress);
        fromNameAddress.setDisplayName("TS-PBX");
        FromHeader fromHeader = this.headerFactory.createFromHeader(fromNameAddress, null);

        SipURI toAddress = this.addressFactory.createSipURI(macAddress, phoneAddress);
        Address toNameAddress = this.addressFactory.createAddress(toAddress);
        toNameAddress.setDisplayName(macAddress);
        ToHeader toHeader = this.headerFactory.createToHeader(toNameAddress, null);

        SipURI requestURI = this.addressFactory.createSipURI(macAddress, phoneAddress);
        requestURI.setTransportParam("udp");

        ArrayList<ViaHeader> viaHeaderList = new ArrayList<ViaHeader>();
        ViaHeader viaHeader = headerFactory.createViaHeader(this.sipStack.getIPAddress(), this.port, "udp", null);
        viaHeaderList.add(viaHeader);

        CallIdHeader callIdHeader = this.sipProvider.getNewCallId();
        CSeqHeader cSeqHeader = this.headerFactory.createCSeqHeader(sequenceNum++, "NOTIFY");
        MaxForwardsHeader maxForwardsHeader = this.headerFactory.createMaxForwardsHeader(70);
        Header eventHeader = this.headerFactory.createHeader("Event", "check-sync");

        Request request = this.messageFactory.createRequest(requestURI, "NOTIFY", callIdHeader, cSeqHeader,
                fromHeader, toHeader, viaHeaderList, maxForwardsHeader);

        SipURI contactAddress = this.addressFactory.createSipURI("TS-PBX", this.sipStack.getIPAddress());
        Address contactNameAddress = this.addressFactory.createAddress(contactAddress);
        contactNameAddress.setDisplayName("TS-PBX");
        ContactHeader contactHeader = this.headerFactory.createContactHeader(contactNameAddress);
        request.addHeader(contactHeader);
        request.addHeader(eventHeader);
        this.sipProvider.sendRequest(request);
    }
}
