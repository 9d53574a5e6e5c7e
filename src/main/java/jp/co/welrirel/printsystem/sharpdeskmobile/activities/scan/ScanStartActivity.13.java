package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ExecuteJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetJobSettableElements;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.RequestUISessionId;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;

/**
 * Handles the selected scanner device (chosen from the MFP list or by NFC),
 * the per-execution mode session, and the thread cancel session.
 */
public class ScanStartActivity extends AppCompatActivity implements View.OnClickListener {
	private PrinterData mScannerData = null;
    private PrinterData mNfcScannerData = null;
    private String mScannerPrimaryKey = "";
    private int mScannerIndex = -1;
	private final Map<UUID, ExecuteModeSession> updateDetectSizeMap = new LinkedHashMap<>();

	private enum EXECUTE_MODE {
		START,
		CANCEL,
		FINISH
	}

	public class ExecuteModeSession {
		private EXECUTE_MODE executeMode = EXECUTE_MODE.START;
		public EXECUTE_MODE getExecuteMode() {
			return executeMode;
		}
		public void setExecuteMode(EXECUTE_MODE executeMode) {
			this.executeMode = executeMode;
		}
	}

	/**
	 * Only the most recent session's mode changes; earlier sessions keep theirs. Does nothing when
	 * no session exists.
	 */
	private void setLastUpdateDetectSize(EXECUTE_MODE executeMode) {
		UUID lastUUID = null;
		if (0 < updateDetectSizeMap.size()) {
			// The map keeps insertion order, so the last key is the latest session
			for (UUID uuid : updateDetectSizeMap.keySet()) {
				lastUUID = uuid;
			}
			ExecuteModeSession executeModeSession = updateDetectSizeMap.get(lastUUID);
			executeModeSession.setExecuteMode(executeMode);
		}
	}

	/**
	 * An NFC selection takes precedence over a list selection.
	 */
	private PrinterData getSelectedScannerData() {
		if( mNfcScannerData != null ){
			return mNfcScannerData;
		}
		return mScannerData;
	}

	/**
	 * The data must be non-null, since its id is read. Clears the NFC choice so this pick is the
	 * one returned.
	 */
	private void setSelectedScannerDataByMfpList(PrinterData data){
		mScannerData = data;
		mNfcScannerData = null;
		mScannerPrimaryKey = mScannerData.getId();
		SharedPreferences preferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		PrinterDataManager manager = new PrinterDataManager(preferences);
		mScannerIndex = manager.getPrinterIndexForKeyInclude(mScannerPrimaryKey);
	}

	/**
	 * Resets the key and index so no list selection from an earlier pick remains.
	 */
	protected void setSelectedScannerDataByNfc(PrinterData data){
		mScannerData = null;
		mNfcScannerData = data;
		mScannerPrimaryKey = "";
		mScannerIndex = -1;
	}

	// Rethrows any throwable without declaring it as checked
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The cast is erased at run time, so any throwable passes through unchanged and the
		// compiler infers T as unchecked at the call site. The RuntimeException return type lets
		// callers write "throw rethrow$(e)" so flow analysis sees the branch end.
		throw (T) thrown;
	}

	private enum EXECUTE_LEVEL {
		None,
		GetJobSettableElements,
		RequestUISessionId,
		SetDeviceContextTrue,
		ExecuteJob,
	}

	public class ThreadSession {
		private boolean isCancel = false;

		public boolean getIsCancel() {
			return isCancel;
		}

		public void setIsCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}
	}
}
