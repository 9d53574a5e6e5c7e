package jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

public class SDMProgressDialog {

	/**
	 * Processing to be execute
	 */
	public interface Process {

		/**
		 * A method where executes the processing
		 * 
		 * @param tool Convenient Tools
		 * @return true when succeeded.
		 */
		public boolean doTask(Tool tool);

		/**
		 * Handle completion of the execution
		 * 
		 * @param tool Convenient Tools
		 */
		public void taskFinished(Tool tool);
	}

	/**
	 * <p>Tools for execution of processing(non-UI thread).<br>
	 * Provides non-UI thread processing and UI thread processing respectively.</p>
	 */
	public class Tool {
		private WeakReference<Context> mContext;

		private int mDialogResId;

		/**
		 * Constructor that initializes the class
		 * 
		 * @param context Context
		 * @param dialogResId DialogResId
		 */
		public Tool(Context context, int dialogResId) {
			mContext = new WeakReference<Context>(context);
			mDialogResId = dialogResId;
		}

		/**
		 * Accepts pauses of the current thread
		 * 
		 * @param millsec pause(ms)
		 */
		public void debugSleep(long millsec) {
			try {
				Thread.sleep(millsec);

			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				// nop
			}
		}

		/**
		 * Display of message dialogs
		 * 
		 * @param msg Message
		 * @param listener OnClickListener
		 */
		public void messageDialog(String msg, DialogInterface.OnClickListener listener) {
			if( mContext != null && mContext.get() != null) {
				AlertDialog.Builder builder;
				if(mDialogResId <= 0) {
					builder = new AlertDialog.Builder(mContext.get());
				}
				else {
					builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext.get(), mDialogResId ));
				}
				builder.setMessage(msg);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok_msg, listener);
				AlertDialog dialog = builder.create();
				dialog.show();
				dialog.setCanceledOnTouchOutside(false);
			}
		}
	}

	private Process mProcess;
	private String mProgressMessage;
	private WeakReference<Activity> mActivity;
	private WeakReference<ProgressDialog> mDialogRef;
	private WeakReference<AsyncTask> mAsyncTaskRef;

	private int mDialogResId;

	/**
	 * Constructor that initializes the class
	 * 
	 * @param uiContext Activity
	 * @param option dialog display options
	 * @param process Processing to be execute
	 */
	private SDMProgressDialog(Activity uiContext, HashMap<String, String> option, Process process, int dialogResId) {
		mActivity = new WeakReference<Activity>(uiContext);
		mProcess = process;
		mDialogResId = dialogResId;

		mProgressMessage = readInfoWithDefault(option, "message", uiContext.getString(R.string.MSG_WAITING));
	}

	/**
	 * Display of progress dialogs<br>
	 * After displaying the dialog, processing occurs in asynchronous.
	 * 
	 * @param uiContext Activity
	 * @param option dialog display options
	 * @param process Processing to be execute
	 * @return <code>SDMProgressDialog</code> instance.
	 */
	public static SDMProgressDialog openDialog(
			Activity uiContext,
			HashMap<String, String> option,
			Process process
	) {
		return openDialog( uiContext, option, process, 0 );
	}

	/**
	 * Display of progress dialogs<br>
	 * After displaying the dialog, processing occurs in asynchronous.
	 * 
	 * @param uiContext Activity
	 * @param option dialog display options
	 * @param process Processing to be execute
	 * @param dialogResId DialogResId
	 * @return <code>SDMProgressDialog</code> instance.
	 */
	public static SDMProgressDialog openDialog(
			Activity uiContext,
			HashMap<String, String> option,
			Process process,
			int dialogResId
	) {
		SDMProgressDialog dialog = new SDMProgressDialog(uiContext, option, process, dialogResId);
		dialog.show();
		return dialog;
	}

	private String readInfoWithDefault(HashMap<String, String> option, String key, String defaultValue) {
		// A key mapped to null returns null, not the default.
		if(option != null && option.containsKey(key)) {
			String value = option.get(key);
			return value;
		}
		return defaultValue;
	}

	private ProgressDialog showDialog() {
		ProgressDialog dialog;
		if (mDialogRef == null) {
			// A resource id of zero or less uses the activity's own theme; the three-argument
			// openDialog passes 0.
			if(mDialogResId <= 0) {
				dialog = new ProgressDialog(mActivity.get());
			}
			else {
				dialog = new ProgressDialog(new ContextThemeWrapper(mActivity.get(), mDialogResId ));
			}


			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(mProgressMessage);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				// This method is called always when ProgressDialog closed.
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The dialog cannot be cancelled by the user, so this normally runs when
					// finished() dismisses it after the task completes or is cancelled.
					mProcess.taskFinished(new Tool(mActivity.get(), mDialogResId));
				}

			});
			dialog.show();
			
			// hide the progress dialog when the SSID is null
			if(QrConnection.isSsidnull == true)
			{
				// hide() keeps the dialog undismissed, so taskFinished still waits for the task to
				// end; the flag is reset so only this one dialog is hidden.
				dialog.hide();		
				QrConnection.isSsidnull = false;
			}
			
			mDialogRef = new WeakReference<ProgressDialog>(dialog);
		}
		else {
			// Reuses the existing dialog, which may be null if it was collected.
			dialog = mDialogRef.get();
		}

		return dialog;
	}

	/**
	 * Kill asynchronous task
	 */
	public void cancel() {
		if (mAsyncTaskRef != null && mAsyncTaskRef.get() != null) {
			// Passing true interrupts a running doTask; onCancelled then dismisses the dialog,
			// which in turn calls taskFinished.
			mAsyncTaskRef.get().cancel(true);
		}
	}

	private void startTask() {
		// If the dialog has already been collected, doTask never runs and taskFinished is never
		// called.
		if (mDialogRef != null && mDialogRef.get() != null) {
			AsyncTask<Void, String, Boolean> task = new AsyncTask <Void, String, Boolean>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					// This runs off the UI thread; the Tool's context may already be gone, and
					// messageDialog then shows nothing.
					boolean ans = mProcess.doTask(new Tool(mActivity.get(), mDialogResId));
					return ans;
				}

				private void finished() {
					if (mDialogRef != null && mDialogRef.get() != null) {
						mDialogRef.get().dismiss();
						// Clearing the reference makes later finished() calls do nothing, and lets
						// showDialog build a new dialog.
						mDialogRef = null;
					}
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					finished();
				}

				@Override
				protected void onCancelled(Boolean result) {
					super.onCancelled(result);
					finished();
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					finished();
				}
			};

			task.execute();
			// The reference is set only after execute(), so cancel() has no effect before this
			// point.
			mAsyncTaskRef = new WeakReference<AsyncTask>(task);
		}
	}

	/**
	 * The dialog must be created first, because startTask only starts the task while the dialog
	 * reference is set and still alive.
	 */
	private void show() {
		showDialog();
		startTask();
	}
}
