package jp.co.welrirel.printsystem.sharpdeskmobile.logic.mdns;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.welrirel.printsystem.sharpdeskmobile.SDMApplication;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

/**
 * This class uses NSD (mDNS) based discovery to list printers in the network.
 */
public class NsdServiceHelper implements NsdManager.DiscoveryListener, NsdManager.ResolveListener {
    // Tag
    private static final String TAG = "NsdServiceHelper"; // common tag
    /**
     * This tag names the Wi-Fi multicast lock that is held during discovery.
     */
    private static final String MULTI_CAST_TAG = "SPSPWiFiMultiCast";

    // Constants
    private static final int IPv4_RETRY = 2;

    /**
     * The callbacks compare only against SERVICE_TYPES[0]. Results for any further entry would be
     * logged as unknown type.
     */
    private static final String[] SERVICE_TYPES = {"_pdl-datastream._tcp"};
    /**
     * The value is in milliseconds. After this delay the listener receives whatever IPv4 printers
     * have been collected so far.
     */
    private static final int MAX_WAITING_DURATION = 3000;

    // Data members
    private final ConcurrentLinkedQueue<NsdServiceInfo> discoveryServiceList = new ConcurrentLinkedQueue<>();
    /**
     * This flag is true while the one-at-a-time resolve chain is running. It is used before API
     * 34; on API 34+ each found service gets its own callback instead.
     */
    private final AtomicBoolean isResolveListenerBusy = new AtomicBoolean(false);
    /**
     * Executor for resolve callbacks on API 33. Idle threads end on their own.
     */
    private final ExecutorService resolveExecutor = Executors.newCachedThreadPool();
    /**
     * The timeout callback runs on the main thread.
     */
    private final Handler handlerDiscoverTimeOut = new Handler(Looper.getMainLooper());
    private final PrinterInfoModel mPrinters;
    private final Context mContext ;
    /**
     * Stays true until startDiscovery sets it false. While it is true, late resolve and update
     * results are dropped.
     */
    private boolean isStopDiscovery = true;
    private WifiManager.MulticastLock mMultiCastLock = null;

    private MDNSChangeListener mDNSChangeListener = null; // mDNS change listener
    private Runnable timeoutCallback = null; // timeout callback
    /**
     * -1 means no error has been recorded. The value is passed as is to onCompleted.
     */
    private int mDNSErrorCode = -1; // mDNS error code

    public NsdServiceHelper(PrinterInfoModel mPrinters) {
        this.mContext =  SDMApplication.getContext();
        this.mPrinters = mPrinters;
    }

    /** Starts the discovery process by acquiring the multicast lock and adding listeners for each service type
     * with the NSD manager.
     */
    public void startDiscovery() {
        LogUtil.d(TAG, "startDiscovery");

        // Set the flag to indicate that discovery is not stopped yet
        isStopDiscovery = false;
        // Clear the discovery service list
        discoveryServiceList.clear();

        // Reset data members
        mDNSErrorCode = -1;
        // Results from an earlier run are discarded before new callbacks can arrive.
        mPrinters.clear(); // Clear the printer list
        isResolveListenerBusy.set(false);

        // Setup multicast lock
        if (mMultiCastLock == null) {
            mMultiCastLock = getWiFiManager().createMulticastLock(MULTI_CAST_TAG);
        }
        // The lock is reference counted. Each startDiscovery acquires once and stopDiscovery
        // releases once, so start and stop calls must alternate.
        mMultiCastLock.setReferenceCounted(true);
        mMultiCastLock.acquire();

        // Add listeners for each service type
        for (String serviceType : SERVICE_TYPES) {
            // The helper registers itself. If another helper already runs discovery for this type,
            // no new NsdManager request is made.
            MultiDiscoveryListener.addListener(getNSDManager(), serviceType, this);
        }

        // Set up the timeout callback
        this.timeoutCallback = () -> {
            LogUtil.d(TAG, "Discover timeout");
            // Notify update with discover timeout
            onUpdate();
        };
        // Start the timeout handler
        this.handlerDiscoverTimeOut.postDelayed(timeoutCallback, MAX_WAITING_DURATION);
    }

    /**
     * Method to stop the discovery process.
     */
    public void stopDiscovery() {
        LogUtil.d(TAG, "stopDiscovery");
        // Set the flag to indicate that discovery is stopped
        isStopDiscovery = true;

        // Clear the discoveryServiceList and mPrinters
        discoveryServiceList.clear();
        mPrinters.clear();

        // Remove the discover timeout callback
        removeDiscoverTimeout();

        // Remove the discovery listener for each service type
        for (int i = 0; i < SERVICE_TYPES.length; i++) {
            // removeListener detaches from only one type per call, so it is called once per
            // service type.
            MultiDiscoveryListener.removeListener(getNSDManager(), this);
        }

        // Release the multicast lock if it exists
        if (mMultiCastLock != null) {
            mMultiCastLock.release();
            // Setting the field to null makes the next startDiscovery create a fresh lock.
            mMultiCastLock = null;
        }
    }

    /**
     * Method to get the NsdManager from the system service.
     * @return NsdManager object
     */
    private NsdManager getNSDManager() {
        return (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Method to get the WifiManager from the system service.
     * @return WifiManager object.
     */
    private WifiManager getWiFiManager() {
        return (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }
    /**
     * Removes the discover timeout callback if it exists
     */
    private void removeDiscoverTimeout() {
        this.handlerDiscoverTimeOut.removeCallbacks(timeoutCallback);
    }

    /**
     * Updates the mDNS change listener if it exists and discovery is not stopped.
     */
    private void onUpdate() {
        LogUtil.d(TAG, "onUpdate");
        // If mDNSChangeListener is not null and discovery is not stopped, then update the mDNS change listener.
        if (mDNSChangeListener != null && !isStopDiscovery) {
            // Only printers stored with an IPv4 address are reported. This runs both on timeout
            // and on start failure, so one discovery can notify the listener more than once.
            mDNSChangeListener.onCompleted(this.mPrinters.getInetListFromIPv4(), mDNSErrorCode);
        }
    }

    /**
     * Callback method called when the discovery of a service failed to start.
     * It logs the event and if the service type matches the first service type in SERVICE_TYPES,
     * the method updates the mDNSErrorCode and calls onUpdate().
     *
     * @param serviceType The type of service that the discovery was started for.
     * @param errorCode   The error code indicating the reason the discovery failed.
     */
    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // Logging the event with service type and error code
        LogUtil.e(TAG, "onStartDiscoveryFailed, error code:" + errorCode + ", error type:" + serviceType);

        // Checking if the service type matches the first service type in SERVICE_TYPES
        if (serviceType.contains(SERVICE_TYPES[0])) {
            // Updating mDNSErrorCode and calling onUpdate()
            mDNSErrorCode = errorCode;
            // A start failure reports at once with the error code, without waiting for the
            // timeout.
            onUpdate();
        }
    }

    /**
     * onStopDiscoveryFailed is a callback method that is invoked when the
     * discovery process of the given service type has failed to stop.
     *
     * @param serviceType the type of service that was being discovered
     * @param errorCode the error code returned by the discovery process
     */
    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }

    /**
     * onDiscoveryStarted is a callback method that is invoked when the
     * discovery process of the given service type has successfully started.
     *
     * @param serviceType the type of service being discovered
     */
    @Override
    public void onDiscoveryStarted(String serviceType) {
    }

    /**
     * onDiscoveryStopped is a callback method that is invoked when the
     * discovery process of the given service type has successfully stopped.
     *
     * @param serviceType the type of service being discovered
     */
    @Override
    public void onDiscoveryStopped(String serviceType) {

    }

    /**
     * Called when a service is discovered by the NsdManager.
     *
     * If printer info is discovered, then add to the printer list.
     * @param info The service that was discovered.
     */
    @Override
    public void onServiceFound(NsdServiceInfo info) {
        // Log the found service
        LogUtil.d(TAG, "onServiceFound:" + info);
        // Check if the service type matches the expected service type
        if (info.getServiceType().contains(SERVICE_TYPES[0])) {
            // if the service is discovered for the target type, then add to the printer info map record
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (!isStopDiscovery) {
                    // A one-element array gives the anonymous callback a counter it can use. Here
                    // the counter is only logged.
                    int[] retryCount = {1};
                    // Each found service gets its own single-thread executor and callback, so
                    // updates for different services can run at the same time.
                    final ExecutorService serviceInfoExecutor = Executors.newSingleThreadScheduledExecutor();
                    getNSDManager().registerServiceInfoCallback(info, serviceInfoExecutor, new NsdManager.ServiceInfoCallback() {
                        @Override
                        public void onServiceInfoCallbackRegistrationFailed(int errorCode) {
                            // log a registration failure on the service with the error code
                            LogUtil.e(TAG, "onServiceInfoCallbackRegistrationFailed:" + errorCode);
                            switch (errorCode) {
                                case NsdManager.FAILURE_ALREADY_ACTIVE:
                                    LogUtil.e(TAG, "onServiceInfoCallbackRegistrationFailed, FAILURE_ALREADY_ACTIVE");
                                    break;
                                case NsdManager.FAILURE_BAD_PARAMETERS:
                                    LogUtil.e(TAG, "onServiceInfoCallbackRegistrationFailed, FAILURE_BAD_PARAMETERS");
                                    break;
                            }
                            // The last failure code wins. It is reported with the next onUpdate.
                            mDNSErrorCode = errorCode;
                            getNSDManager().unregisterServiceInfoCallback(this);
                        }

                        @Override
                        public void onServiceUpdated(NsdServiceInfo serviceInfo) {
                            // log of service update with the serviceInfo
                            LogUtil.d(TAG, "onServiceUpdated:" + serviceInfo + ", retryCount :" + retryCount[0]);
                            // The first host address decides which path is taken. Each path
                            // unregisters after one usable update, so later changes to that
                            // service are not tracked.
                            if (!isStopDiscovery) {
                                mPrinters.getInetAddress(serviceInfo); // get the inet address of the service
                                // If printer info is discovered, then add to the printer list
                                if (serviceInfo.getHostAddresses().get(0) instanceof Inet4Address) {
                                    // add serviceInfo to array list
                                    addServiceUpdate(serviceInfo);
                                    getNSDManager().unregisterServiceInfoCallback(this);
                                } else if (serviceInfo.getHostAddresses().get(0) instanceof Inet6Address) {
                                    // When the first address is IPv6, all addresses are replaced
                                    // with the IPv4 addresses found through the admin URL. On
                                    // UnknownHostException the callback stays registered, so a
                                    // later update can try again.
                                    try {
                                        // set the host address of the service
                                        String ipv4Addresses = getIPv4InetAddress(serviceInfo);
                                        if (ipv4Addresses == null || ipv4Addresses.isEmpty()) {
                                            throw new UnknownHostException("admin url host not available");
                                        }
                                        serviceInfo.setHostAddresses( getInetAddressList (ipv4Addresses));
                                        addServiceUpdate(serviceInfo);
                                        getNSDManager().unregisterServiceInfoCallback(this);
                                    } catch (UnknownHostException e) {
                                        LogUtil.e(TAG, "UnknownHostException: " + e.getMessage());
                                    }
                                } else {
                                    // An address of neither family is not stored.
                                    getNSDManager().unregisterServiceInfoCallback(this);
                                }
                            } else {
                                getNSDManager().unregisterServiceInfoCallback(this);
                            }
                        }

                        @Override
                        public void onServiceLost() {
                            // log when service is lost
                            LogUtil.d(TAG, "resolve, onServiceLost");
                            // A service lost here is not removed from the printer map; that
                            // happens in onServiceLost.
                            getNSDManager().unregisterServiceInfoCallback(this);
                        }

                        @Override
                        public void onServiceInfoCallbackUnregistered() {
                            // log when service info callback is unregistered
                            LogUtil.d(TAG, "onServiceInfoCallbackUnregistered");
                            serviceInfoExecutor.shutdown();
                        }
                    });
                }
            } else {
                // Only the caller that flips the flag starts the chain. Others just enqueue, and
                // the running chain polls their entries.
                if (isResolveListenerBusy.compareAndSet(false, true)) {
                    // If printer info is discovered, then add to the printer list
                    discoveryServiceList.add(info); // add serviceInfo to array list
                    resolveNextInQueue();
                } else {
                    // Concurrent Discover Push
                    discoveryServiceList.add(info); // add serviceInfo to array list
                }
            }
        } else {
            LogUtil.d(TAG, "onServiceFound, unknown service type:" + info.getServiceType()); // log unknown service type
        }
    }

    @Override
    public void onServiceLost(NsdServiceInfo info) {
        LogUtil.e(TAG, "onServiceLost:" + info);
        // Queued entries with the same name are dropped so that a lost service is not resolved
        // later. Names are the same key PrinterInfoModel uses.
        discoveryServiceList.removeIf(serviceInfo -> serviceInfo.getServiceName().equals(info.getServiceName())); // remove serviceInfo from the queue
        // If printer info is lost, then remove from the printer list
        mPrinters.removePrinter(info);
    }

    @Override
    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
        LogUtil.e(TAG, "onResolveFailed:" + errorCode);
        switch (errorCode) {
            case NsdManager.FAILURE_ALREADY_ACTIVE:
                LogUtil.e(TAG, "onResolveFailed, FAILURE_ALREADY_ACTIVE");
                break;
            case NsdManager.FAILURE_MAX_LIMIT:
                LogUtil.e(TAG, "onResolveFailed, FAILURE_MAX_LIMIT");
                break;
            case NsdManager.FAILURE_INTERNAL_ERROR:
                LogUtil.e(TAG, "onResolveFailed, FAILURE_INTERNAL_ERROR");
                break;
        }
        mDNSErrorCode = errorCode;
        // A failed resolve does not stop the chain. The next queued service is tried.
        resolveNextInQueue();
    }

    /**
     * Called when a service is resolved by the NSD Manager.
     * If the service host is an Inet4Address, then the service info is added to the printer info map.
     * Otherwise, the service host is not an Inet4Address, then the service info is resolved to an Inet4Address
     * and the service info is added to the printer info map.
     * If an UnknownHostException occurs, then an error is logged.
     * @param info The resolved service info.
     */
    @Override
    public void onServiceResolved(NsdServiceInfo info) {
        LogUtil.d(TAG, "onServiceResolved:" + info);
        // When discovery is stopped, the chain is not continued. The busy flag is reset by the
        // next startDiscovery.
        if (!isStopDiscovery) {
            if (info.getHost() instanceof Inet4Address) {
                addServiceUpdate(info);
                resolveNextInQueue();
            } else {
                // if the service is Inet6Address type, we need to resolve it to IPv4
                try {
                    String ipv4Address = getIPv4InetAddress(info);
                    // getByName with a literal address does not perform a name lookup.
                    if (ipv4Address != null && !ipv4Address.isEmpty()) {
                        info.setHost(InetAddress.getByName(ipv4Address));
                        addServiceUpdate(info);
                    }
                } catch ( UnknownHostException e ) {
                    LogUtil.e(TAG, "UnknownHostException: " + e.getMessage());
                } catch ( Exception e ) {
                    LogUtil.e(TAG, "Exception: " + e.getMessage());
                }
                resolveNextInQueue();
            }
        }
    }

    /**
     * Resolves the next service in the discovery service list.
     * If the list is empty, it sets the resolve listener as not busy.
     * If discovery is active, the next service is resolved using the resolve listener.
     */
    private void resolveNextInQueue() {
        // poll removes the head of the queue, so each queued service is resolved at most once.
        NsdServiceInfo serviceInfo = discoveryServiceList.poll();
        // If there are no more elements in the list, then the discovery is complete
        if (serviceInfo != null) {
            // If the service has not been stopped, then resolve the next service in the list
            if (!isStopDiscovery) {
                LogUtil.d(TAG, "resolveNextInQueue, info: " + serviceInfo);
                // If the SDK version is 33, then use executor to resolve the service
                if (Build.VERSION.SDK_INT == 33) {
                    getNSDManager().resolveService(serviceInfo, resolveExecutor, this);
                } else {
                    getNSDManager().resolveService(serviceInfo, this);
                }
            }
        } else {
            LogUtil.d(TAG, "resolveNextInQueue, completed all resolve queue");
            // The flag is cleared only when the queue is found empty, so the next found service
            // starts a new chain.
            isResolveListenerBusy.set(false); // reset the resolve listener
        }
    }

    /**
     * Returns the IPv4 address of the given NsdServiceInfo.
     * The address is retrieved by parsing the NsdServiceInfo string for the admin url
     * and then extracting the host portion of the url.
     * @param serviceInfo The NsdServiceInfo to get the IPv4 address of.
     * @return The IPv4 address of the given NsdServiceInfo.
     */
    public static String getIPv4InetAddress(NsdServiceInfo serviceInfo) {
        String s = serviceInfo.toString();
        int startIdx = s.indexOf("adminurl=") + "adminurl=".length();
        // Search for either ".local" or "/" to get the substring of the admin url
        int endIdx = s.indexOf(".local");
        int endLength = ".local".length();
        if ( endIdx == -1 ) {
            endIdx = s.indexOf("/", s.indexOf("://", startIdx) + "://".length());
            endLength = 0;
        }
        String adminUrl = s.substring(startIdx, endIdx + endLength);
        // Create a java.net.URL object from the substring
        try {
            // Get the host portion of the url
            String host = new URL(adminUrl).getHost();
            // Return the IPv4 address of the host
            return getIpAddressAsString(host);
        } catch (MalformedURLException e) {
            // Log the exception
            LogUtil.e(TAG, "MalformedURLException: " + e.getMessage());
        }
        // A null return means the admin URL could not be parsed.
        return null;
    }

    /**
     * Returns the IPv4 address of the given hostname.
     * If multiple addresses exist, they are returned in comma separation
     * @param hostName The hostname to get the IPv4 address of.
     * @return The IPv4 address of the given hostname.
     */
    public static String getIpAddressAsString(String hostName) {
        try {
            // This resolves the name and can block, so it must not run on the main thread.
            InetAddress[] addresses = InetAddress.getAllByName(hostName);
            StringBuilder ipAddresses = new StringBuilder();
            for (InetAddress address : addresses) {
                if (address instanceof Inet4Address) {
                    if (ipAddresses.length() > 0) {
                        ipAddresses.append(",");
                    }
                    ipAddresses.append(address.getHostAddress());
                }
            }
            return ipAddresses.toString();
        } catch (UnknownHostException e) {
            // Log the exception
            LogUtil.e(TAG, "UnknownHostException: " + e.getMessage());
            // A null return means the name could not be resolved.
            return null;
        }
    }

    /**
     * Returns a list of InetAddresses from a comma separated string of IP addresses.
     * @param addresses A comma separated string of IP addresses.
     * @return A list of InetAddresses.
     * @throws UnknownHostException If any of the IP addresses are not valid.
     */
    public static List<InetAddress> getInetAddressList (String addresses) throws UnknownHostException {
        // Split the comma separated string into a String array
        String[] addressArray = addresses.split(",");
        List<InetAddress> inetAddressList = new ArrayList<>();
        for (String address : addressArray) {
            // Convert the IP address string to an InetAddress
            InetAddress inetAddress = InetAddress.getByName(address);
            inetAddressList.add(inetAddress);
        }
        return inetAddressList;
    }

    /**
     *
     * Add service to the printer list.
     */
    private void addServiceUpdate(NsdServiceInfo info) {
        mPrinters.addPrinter(info);
    }

    /**
     * MDNSChangeListener interface is expecting a message when the task is completed.
     */
    public interface MDNSChangeListener {
        /**
         * errorCode is -1 unless a start, resolve or callback-registration failure was recorded.
         */
        void onCompleted( List<InetAddress> inetAddressList, int errorCode);
    }

    /**
     *
     * Set observer for service complete update.
     * @param listener listener to notify when discovery is complete.
     */
    public void setDiscoverUpdate( MDNSChangeListener listener ) {
        mDNSChangeListener = listener;
    }
}
