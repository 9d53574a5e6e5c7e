package jp.co.welrirel.printsystem.sharpdeskmobile;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import stubs.mfp.MfpStandIn;

/** The MFP stand-in on 127.0.0.1 (stubs/mfp), and the printer that the app stores of it. */
public final class Mfp {

    private Mfp() {
    }

    /** Starts the stand-in with stubs/mfp/mfp.properties and these settings ("key=value") over them. */
    public static MfpStandIn start(String... settings) throws IOException {
        return MfpStandIn.start(MfpStandIn.settings(new File("stubs/mfp/mfp.properties"), settings));
    }

    /**
     * The stand-in as the app stores a printer: id is the address typed on the registration screen,
     * or the MAC address that the automatic search keeps.
     */
    public static PrinterData printer(String id) {
        PrinterData printer = new PrinterData();
        printer.setId(id);
        printer.setipAdd("127.0.0.1");
        printer.setName("MFP-5000");
        return printer;
    }

    /** Stores the printer as the printer list does and chooses it for the Wi-Fi network ssid ("" for any). */
    public static void register(PrinterData printer, String ssid) {
        SharedPreferences prefs = Launcher.prefs();
        PrinterDataManager printers = new PrinterDataManager(prefs);
        printers.add(prefs, printer);
        printers.setSelectedPrinter(prefs, printer.getId(), ssid);
    }
}
