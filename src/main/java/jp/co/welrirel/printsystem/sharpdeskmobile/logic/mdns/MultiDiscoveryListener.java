/*
 * Shares one Android DNS-SD discovery per service type among several DiscoveryListeners. A static
 * map keyed by service type holds, for each type, a list of subscribers and one MultiListener that
 * is the only listener given to NsdManager. That MultiListener forwards start failures, found
 * services and lost services to every subscriber. addListener starts discovery when the first
 * subscriber for a type joins, and removeListener stops it when the last one leaves. Both lock the
 * map first and then the per-type list, and that order has to be kept.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.mdns;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.ArrayMap;

import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

/**
 * Provides each module discovery listener to allow only 1 discovery request from Android
 */
class MultiDiscoveryListener {
    private final static String TAG = "MultiDiscoveryListener";
    /**
     * Entries are added but never removed, so after a type's discovery stops and starts again, the
     * same set and the same MultiListener are reused.
     */
    private final static ArrayMap<String, DiscoveryListenerSet> arrayMapListeners = new ArrayMap<>();

    /**
     * The subscriber list here is the same object the MultiListener holds, so subscribers added
     * through addListener reach the forwarding callbacks with no copying.
     */
    private static class DiscoveryListenerSet {
        final ArrayList<NsdManager.DiscoveryListener> discoveryListeners;
        final MultiListener multiListener;

        private DiscoveryListenerSet(ArrayList<NsdManager.DiscoveryListener> discoveryListeners, MultiListener multiListener) {
            this.discoveryListeners = discoveryListeners;
            this.multiListener = multiListener;
        }

    }

    /**
     * Only start failures, found services and lost services are passed on to subscribers; the
     * started, stopped and stop-failure callbacks are just logged.
     */
    private static class MultiListener implements NsdManager.DiscoveryListener {
        private final ArrayList<NsdManager.DiscoveryListener> mDiscoveryListeners;

        public MultiListener(ArrayList<NsdManager.DiscoveryListener> discoverylisteners) {
            mDiscoveryListeners = discoverylisteners;
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int error) {
            LogUtil.e(TAG, "onStartDiscoveryFailed, error code:" + error + ", error type:" + serviceType);
            // Holding the list's lock while forwarding keeps other threads from adding or removing
            // subscribers in the middle of the loop.
            synchronized (mDiscoveryListeners) {
                final int size = mDiscoveryListeners.size();
                for (int i = 0; i < size; i++) {
                    mDiscoveryListeners.get(i).onStartDiscoveryFailed(serviceType, error);
                }
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int error) {
            LogUtil.e(TAG, "onStopDiscoveryFailed, error code:" + error + ", error type:" + serviceType);
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            LogUtil.d(TAG, "onDiscoveryStarted:" + serviceType);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            LogUtil.d(TAG, "onDiscoveryStopped:" + serviceType);
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            LogUtil.d(TAG, "onServiceFound:" + serviceInfo);
            synchronized (mDiscoveryListeners) {
                final int size = mDiscoveryListeners.size();
                for (int i = 0; i < size; i++) {
                    mDiscoveryListeners.get(i).onServiceFound(serviceInfo);
                }
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            LogUtil.w(TAG, "onServiceLost:" + serviceInfo);
            synchronized (mDiscoveryListeners) {
                final int size = mDiscoveryListeners.size();
                for (int i = 0; i < size; i++) {
                    mDiscoveryListeners.get(i).onServiceLost(serviceInfo);
                }
            }
        }
    }

    /**
     * Add a discovery request to be processed.
     * @param nsdManager NsdManager object
     * @param serviceType Service type to discover
     * @param listener DiscoveryListener for receiving discovery information
     */
    public static void addListener(NsdManager nsdManager, String serviceType, NsdManager.DiscoveryListener listener) {
        synchronized (arrayMapListeners) {
            DiscoveryListenerSet discoveryListenerSet = arrayMapListeners.get(serviceType);
            if (discoveryListenerSet == null) {
                // The initial capacity of 1 fits the usual case of a single subscriber per service
                // type.
                ArrayList<NsdManager.DiscoveryListener> discoveryListeners = new ArrayList<>(1);
                discoveryListenerSet = new DiscoveryListenerSet(discoveryListeners, new MultiListener(discoveryListeners));
                arrayMapListeners.put(serviceType, discoveryListenerSet);
            }
            synchronized (discoveryListenerSet.discoveryListeners) {
                //First to be added before update this list
                if (discoveryListenerSet.discoveryListeners.isEmpty()) {
                    nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListenerSet.multiListener);
                }
                discoveryListenerSet.discoveryListeners.add(listener);
            }
        }
    }

    /**
     * Remove the discovery request after being processed.
     * @param nsdManager NsdManager object
     * @param listener DiscoveryListener for receiving discovery information
     */
    public static void removeListener(NsdManager nsdManager, NsdManager.DiscoveryListener listener) {
        synchronized (arrayMapListeners) {
            // No service type is given, so every set is searched. The method returns after the
            // first set that held the listener, so a listener registered under two types needs two
            // calls.
            for (DiscoveryListenerSet discoveryListenerSet : arrayMapListeners.values()) {
                synchronized (discoveryListenerSet.discoveryListeners) {
                    if (discoveryListenerSet.discoveryListeners.remove(listener)) {
                        //Last to be removed after update this list
                        if (discoveryListenerSet.discoveryListeners.isEmpty()) {
                            try {
                                // Discovery stops only after the last subscriber is removed. An
                                // IllegalArgumentException from NsdManager is caught and logged,
                                // so the listener still counts as removed.
                                nsdManager.stopServiceDiscovery(discoveryListenerSet.multiListener);
                            } catch (IllegalArgumentException ex) {
                                LogUtil.d(TAG, "removeListener exception :"+ex.getMessage());
                            }
                        }
                        return;
                    }
                }
            }
        }
    }
}
