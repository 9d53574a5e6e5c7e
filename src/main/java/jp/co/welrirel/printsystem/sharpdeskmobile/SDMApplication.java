/*
 * Sets up process-wide state when the app starts: a static weak handle to the application context,
 * a network request through NetworkManager, and the path constants. onTerminate releases the
 * network callback.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import java.lang.ref.WeakReference;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;

public class SDMApplication extends Application {

	//----- Field -----
	private static WeakReference<Context> mContext;

    //----- Common -----
    public static Context getContext() {
    	// Returns null before onCreate has run, or once the referent has been collected.
    	return mContext != null ? mContext.get() : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = new WeakReference<>(getApplicationContext());

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// The same ConnectivityManager service is handed to unregisterNetworkCallback in
		// onTerminate.
		NetworkManager.getInstance().requestNetwork(cm);

        // PathConstantsクラスを初期化する
        PathConstants.initializePath(this);
    }

    @Override
    public void onTerminate() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkManager.getInstance().unregisterNetworkCallback(cm);
		super.onTerminate();
    }
}
