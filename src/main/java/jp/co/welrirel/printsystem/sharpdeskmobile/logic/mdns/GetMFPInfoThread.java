package jp.co.welrirel.printsystem.sharpdeskmobile.logic.mdns;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.GetMibManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

/**
 *
 * This class represents a thread for obtaining MFP information.
 * It takes an inet address, a community string, auto add name index, a resource language, and a list of PrinterData objects as input parameters.
 * The thread retrieves the MIB data from the MFP using the GetMibManager instance.
 * The retrieved data is then converted to a PrinterData object and added to the shared ArrayList of PrinterData objects in the thread-safe manner.
 * The run() method of this class is executed by the thread.
 */
public class GetMFPInfoThread implements Runnable {
    // Constants
    private final static String TAG = "GetMFPInfoThread";

    private final InetAddress inetAddress; // inet address
    private final String community; // community string
    private final int autoAddNameIndex; // auto add name index
    private final String resourceLang; // resource language
    private final ArrayList<PrinterData> printerDataList; // list of PrinterData objects

    /**
     * Constructor for GetMFPInfoThread class
     *
     * @param inetAddress    The inet address
     * @param community      The community string
     * @param autoAddNameIndex The auto add name index
     * @param resourceLang   The resource language
     * @param printerDataList The list of PrinterData objects to be shared across threads
     */
    public GetMFPInfoThread(InetAddress inetAddress, String community, int autoAddNameIndex, String resourceLang, ArrayList<PrinterData> printerDataList)
    {
        this.inetAddress = inetAddress;
        this.community = community;
        this.autoAddNameIndex = autoAddNameIndex;
        this.resourceLang = resourceLang;
        this.printerDataList = printerDataList;
    }

    /**
     * The code to be executed by the thread.
     * This method retrieves MFP information using GetMibManager and updates the shared ArrayList<PrinterData> with the new data.
     */
    @Override
    public void run() {
        // A new GetMibManager is created
        GetMibManager getMibManager = new GetMibManager();

        // Get MFP information by calling the getMib method
        LogUtil.d(TAG, "GetMFPInfoThread, getMib start IP:" + inetAddress.getHostAddress());
        // getMib may return null, and then nothing is added to the shared list.
        final ParcelablePrinterData parcelablePrinterData = getMibManager.getMib(inetAddress, community, autoAddNameIndex, true, resourceLang);
        LogUtil.d(TAG, "GetMFPInfoThread, getMib end IP:" + inetAddress.getHostAddress() + ", parcelablePrinterData : " + (parcelablePrinterData != null));

        // If parcelablePrinterData is not null, newly obtained data is added to the printerDataList
        if (parcelablePrinterData != null) {
            final PrinterData printerData = parcelablePrinterData.toPrinterData();
            // The check for an existing id and the replace happen under the list's own lock. Every
            // other writer must lock the same list object, or two results for one id can both be
            // added.
            synchronized (printerDataList) {
                PrinterData existingData = null;
                // This is a linear search by id. printerData.getId() must not be null, because
                // equals is called on it.
                for (PrinterData data : printerDataList) {
                    if (printerData.getId().equals(data.getId())) {
                        existingData = data;
                        break;
                    }
                }
                // Several threads can report the same id from different addresses. IPv4 data
                // always wins. IPv6 data is kept only when it arrives first, and any later IPv6
                // data for that id is dropped.
                if (existingData != null) {
                    // An existing entry is only replaced by data obtained over IPv4
                    if (inetAddress instanceof Inet4Address) {
                        // Removing and then adding moves the replaced entry to the end of the
                        // list, so list order can change.
                        printerDataList.remove(existingData);
                        printerDataList.add(printerData);
                    }
                } else {
                    // The first result for an id is stored whatever its address family.
                    printerDataList.add(printerData);
                }
            }
        }
    }

}
