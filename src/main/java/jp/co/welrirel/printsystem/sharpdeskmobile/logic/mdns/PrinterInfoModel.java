package jp.co.welrirel.printsystem.sharpdeskmobile.logic.mdns;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.ArrayMap;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

/**
 * This class represents a printer model that stores printer information.
 * It provides methods to add, remove, and retrieve printer information from a map.
 */
public class PrinterInfoModel {
    // Member variables
    private final String TAG = "PrinterInfoModel"; // Log tag
    /**
     * Only services with an IPv4 address are stored. They are keyed by service name, so a later
     * service with the same name replaces the earlier one.
     */
    private final ArrayMap<String, NsdServiceInfo> mServiceIPv4 = new ArrayMap<>();

    /**
     * Constructor for PrinterInfoModel class
     */
    public PrinterInfoModel() {
    }

    /**
     * The method returns the name of the service, which will be used as a key to store the service info in a printer info map.
     *
     * @param serviceInfo The NsdServiceInfo object containing the service information
     * @return The name of the service
     */
    private String getKey(NsdServiceInfo serviceInfo) {
        // Add, remove and the queue cleanup in NsdServiceHelper all match on this name. Two
        // printers that announce the same name collapse into one entry.
        return serviceInfo.getServiceName();
    }

    /**
     * Adds the NsdServiceInfo object to the printer info map if it has an IPv4 address.
     *
     * @param serviceInfo The NsdServiceInfo object containing the service information
     * @return The previous value associated with the key, if any
     */
    public NsdServiceInfo addPrinter(NsdServiceInfo serviceInfo) {
        String key = getKey(serviceInfo); // Get the key for the NsdServiceInfo object
        // Check if the host address of the NsdServiceInfo object is an Inet4Address
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34+ any IPv4 address in the list qualifies the service. Before that, only the
            // single host address is checked.
            for (InetAddress inetAddress : serviceInfo.getHostAddresses()) {
                if (inetAddress instanceof Inet4Address) {
                    // If it is, add to mServiceIPv4 map, with the key that is created earlier
                    return mServiceIPv4.put(key, serviceInfo);
                }
            }
        } else {
            if (serviceInfo.getHost() instanceof Inet4Address) {
                // If it is, add to mServiceIPv4 map, with the key that is created earlier
                return mServiceIPv4.put(key, serviceInfo);
            }
        }
        // Null is also returned when a new key was stored, so callers cannot tell "not stored"
        // from "newly stored".
        return null;
    }

    /**
     * Removes a printer from the printer info map
     * @param serviceInfo The NsdServiceInfo object containing the service information of the printer to be removed
     * @return true if the printer was successfully removed, false otherwise
     */
    public boolean removePrinter(NsdServiceInfo serviceInfo) {
        // Removal is by name only, so a lost service removes whatever entry holds that name.
        return mServiceIPv4.remove(getKey(serviceInfo)) != null; // If the printer is found, remove it from the printer info map and return true
    }

    /**
     *
     * Returns the IPv4 InetAddresses of all printers in the printer info map.
     * @return InetList
     */
    public List<InetAddress> getInetListFromIPv4() {
        List<InetAddress> InetList = new ArrayList<>();

        // ArrayMap index order follows its internal sort, not the order in which printers were
        // added.
        for (int i = 0; i < mServiceIPv4.size(); i++) {
            String iPv4Service = mServiceIPv4.keyAt(i);
            LogUtil.d(TAG, "getInetListFromIPv4IPv6, iPv4Service key: " + iPv4Service);
            InetAddress inetAddress = getInetAddress(mServiceIPv4.valueAt(i)); // Get the address of the corresponding NsdServiceInfo object from the mServiceIPv4 map
            // Check if the address was null
            if (inetAddress != null) {
                InetList.add(inetAddress); // Add the InetAddress object to the inetList
            }
        }

        return InetList;
    }

    /**
     * Retrieves the InetAddress object from a NsdServiceInfo object.
     * @param IPv4Info The NsdServiceInfo object to extract the InetAddress from.
     * @return The InetAddress object or null if no IPv4 address is found.
     */
    public InetAddress getInetAddress(NsdServiceInfo IPv4Info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            for (InetAddress address : IPv4Info.getHostAddresses()) {
                if (address instanceof Inet4Address) {
                    return address;
                }
            }
            return null;
        } else {
            // Before API 34 the host is returned without a family check. This is valid here
            // because addPrinter stores only IPv4 hosts.
            return IPv4Info.getHost();
        }
    }

    /** Clears the printer info map */
    public void clear() {
        mServiceIPv4.clear();
    }
}
