/*
 * Splash screen shown before the top menu. onCreate records the usable display size into Common,
 * prepares folders and prunes stale temporary scan folders. onResume then shows the licence
 * agreement dialog until it is accepted, a password dialog while login is off, or otherwise waits
 * DELEYTIME milliseconds through CloseHandler. When the delay ends, handleMessage calls
 * startActivityNextWrap, which opens TopMenueActivity and finishes this activity. The fields
 * mRunResume, mHandler and mDialog carry state across pause, resume and the dialog callbacks.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;

public class LogoActivity extends Activity {

    /**
     * Delivers the delayed "move on" step on the main thread; only message code 0 is used.
     */
    public class CloseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	startActivityNextWrap();
        }
        /**
         * A nonzero delay replaces any pending message 0 with a new one, so repeated calls never
         * stack transitions. A delay of 0 moves on at once.
         */
        public void sleep(long delayMills) {
            if (delayMills != 0) {
                this.removeMessages(0);
                this.sendMessageDelayed(this.obtainMessage(0), delayMills);
            }
            else {
                startActivityNextWrap();
            }
        }
    };

	//----- Field -----
    protected boolean				mRunResume = true;
    Intent 							mIntent;
    /**
     * Splash delay in milliseconds. A value of 0 also skips the logo layout and the temp folder
     * cleanup in onCreate.
     */
    int 							DELEYTIME = 1000;
	private SharedPreferences 		mPref;
    private String                  mLoginMessage;
    private Dialog                  mDialog = null;
    private EditText                mTxtPass;
    /**
     * Null when no transition is scheduled or after Back; onPause and onResume use it to suspend
     * and restart the delay.
     */
    private CloseHandler 	  mHandler;

    /**
     * %s is filled with the lang string resource, so "ja" gives EULA/EULA-ja.txt in assets.
     */
    private static final String EULA_FILEPATH = "EULA/EULA-%s.txt";


	//----- Common -----
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DELEYTIME != 0) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.logo);
		}

		// Set Title.
		setTitle(getString(R.string.topmenue_title));

		// Set Titile Logo.
		ImageView imageView = (ImageView) findViewById(R.id.logo_image);
		if (imageView != null) {
			String lang = getString(R.string.lang);
			if ("ja".equals(lang)) {
				imageView.setImageResource(R.drawable.logo_jp);
			}
			else {
				imageView.setImageResource(R.drawable.logo);
			}
		}

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// From API 30 the size is the window bounds minus navigation bar and display cutout
		// insets, even when those are hidden. For example, a 1080x2400 window with a 126-pixel
		// bottom bar gives a height of 2274. Older versions use the display's full width and
		// height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowMetrics windowsMetrics = windowManager.getCurrentWindowMetrics();
			Insets insets = windowsMetrics.getWindowInsets()
					.getInsetsIgnoringVisibility(
							WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());

			Rect bounds = windowsMetrics.getBounds();
			Common.widthDisp = bounds.width() - (insets.right + insets.left);
			Common.heightDisp = bounds.height() - (insets.top + insets.bottom);

		} else {
			Display disp = windowManager.getDefaultDisplay();
			Common.widthDisp = disp.getWidth();
			Common.heightDisp = disp.getHeight();
		}

        mLoginMessage = getString(R.string.MSG_LOGIN);

		// Get Intent Object.
		mIntent = getIntent();

        try {
            // Folder setup comes before cleanupTempFolder, which lists the temp scan folder.
            Common.initialFolder( );

            if (DELEYTIME != 0) {
                cleanupTempFolder();
            }
        }
        catch (IOException e) {
            return;
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Only the first resume runs the dialog flow. Later resumes, such as returning from the
		// background, just restart the delay if onPause kept a handler.
		if (!mRunResume) {
			if (mHandler != null) {
				mHandler.sleep(DELEYTIME);
			}
			return;
		}
		mRunResume = false;

		mPref = getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
		// Agreement is stored in the "SharpdeskM" preferences. Until it is true, the licence text
		// is read line by line from assets and shown in a dialog.
		if (mPref.getBoolean("isAgreeEULA", false) == false) {

			BufferedReader br = null;
			try {
				StringBuilder sb = new StringBuilder();
				Resources res = getResources();
				AssetManager assetMngr = res.getAssets();

				String assetsPath = String.format(EULA_FILEPATH, getString(R.string.lang));
				br = new BufferedReader(new InputStreamReader(assetMngr.open(assetsPath)));
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LogoActivity.this, R.style.LogoActivityDialogTheme));
				builder.setTitle(getString(R.string.eula_title));
				builder.setNegativeButton(R.string.eula_disagree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				// Accepting stores both flags and starts the delay. Declining or cancelling
				// finishes the activity without moving on.
				builder.setPositiveButton(R.string.eula_agree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//Update Preference
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("isAgreeEULA", true);
						editor.putBoolean("isConvertedTo1_1", true);
						editor.apply();
						mHandler = new CloseHandler();
						mHandler.sleep(DELEYTIME);

					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						finish();
					}
				});
				AlertDialog alertDialog = builder.create();
				LayoutInflater inflater = alertDialog.getLayoutInflater();
				View eulaLayout = inflater.inflate(R.layout.eula, null);
				((TextView)eulaLayout.findViewById(R.id.eulatextview)).setText(sb.toString());
				alertDialog.setView(eulaLayout);
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
				//幅だけ変更
				WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				alertDialog.getWindow().setAttributes(lp);
			} catch (IOException e) {
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if (mPref.getBoolean("isLogin", true)) {
			// "isLogin" defaults to true, so with the licence already agreed a fresh preference
			// file goes straight to the delay.
			mHandler = new CloseHandler( );
			mHandler.sleep(DELEYTIME);
		}

        // The password dialog appears only when isLogin was stored as false.
        if (!mPref.getBoolean("isLogin", true)) {
	        // Login Dialog 判定
	        mTxtPass = new EditText(this);
            // Back on the password field mirrors dispatchKeyEvent: key down is consumed, and key
            // up drops the handler and finishes.
            mTxtPass.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ( keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            mHandler = null;
                            finish();
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            mTxtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String passWord = mTxtPass.getText().toString();
                        if (!passWord.equals("")) {
				        	// The IME Done path lowercases first, so "MX-1234" is accepted here,
				        	// while the OK button below compares the raw text. An empty entry
				        	// leaves the dialog open.
				        	if (passWord.toLowerCase().startsWith("mx-") ||
					        	passWord.toLowerCase().startsWith("dx-") ) {
				        		//Update Preference
								SharedPreferences.Editor editor = mPref.edit();
								editor.putBoolean("isLogin", true);
								editor.commit();

                                mHandler = new CloseHandler();
                                mHandler.sleep(DELEYTIME);
					        } else {
                                // On a wrong password the dialog is dismissed and onResume is
                                // re-entered with mRunResume reset. That builds a new dialog
                                // titled with the error message.
                                mLoginMessage = getString(R.string.MSG_LOGIN_ERR);
                                mDialog.dismiss();
					        	mDialog = null;
					        	mRunResume = true;
					        	onResume();
				        	}
                        }
                        return true;
                    }
                    return true;
                }
            });
            // Prevents a second dialog when onResume runs while one is already showing.
            if (mDialog == null || !mDialog.isShowing()) {
	            mDialog = new AlertDialog.Builder ( new ContextThemeWrapper(LogoActivity.this, R.style.LogoActivityDialogTheme))
		    	     .setTitle(mLoginMessage)
	                 .setView(mTxtPass)
	                 .setCancelable(false)
		    	     .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String passWord = mTxtPass.getText().toString();
						// This check is case-sensitive: "mx-1" passes and "MX-1" does not. Success
						// also reruns Common.initialFolder and ignores any IOException it throws.
						if (passWord.startsWith("mx-") || passWord.startsWith("dx-")) {
							//Update Preference - Login Mode ON
							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("isLogin", true);
							editor.commit();
							mHandler = new CloseHandler();
							mHandler.sleep(DELEYTIME);

							try {
								Common.initialFolder();
							} catch (IOException e) {
							}

						} else {
							mLoginMessage = getString(R.string.MSG_LOGIN_ERR);
							dialog.dismiss();
							mDialog = null;
							mRunResume = true;
							onResume();
						}
					}
				}).show();
	            mDialog.setCanceledOnTouchOutside(false);
            }
		}
		else {
			//Update Preference - Login Mode ON
			SharedPreferences.Editor editor = mPref.edit();
			// Persists the default, so later launches read an explicit true.
			editor.putBoolean("isLogin", true);
			editor.commit();
		}
	}

	/**
	 * Clears the scan data folder and makes sure the home folder exists before moving on. If
	 * creating the home folder fails, an error dialog is shown, and its OK button still proceeds
	 * to the top menu.
	 */
	private void showCreateFolderConfirmDialog() {
		File file = null;
		try {
			clearCacheDirectory();
			file = new File(PathConstants.DIR_SDCARD_HOME);
			FileControl.makeDir(file);
		} catch (IOException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LogoActivity.this, R.style.LogoActivityDialogTheme));
			builder.setMessage(R.string.MSG_SDROOTDIR_ERR);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivityNext();
				}
			});
			builder.create();
			builder.show().setCanceledOnTouchOutside(false);
			return;
		}

		startActivityNext();
	}

	private void clearCacheDirectory(){
		File file = new File(PathConstants.DIR_SCANDATA);
		// listFiles gives null when the folder is missing or unreadable, and then nothing is
		// deleted. Each delete failure is ignored, so the remaining entries are still tried.
		File[] deleteFiles = file.listFiles();
		if (deleteFiles != null) {
			for (File deleteFile : deleteFiles) {

				try {
	                FileControl.delete(deleteFile);
				} catch (Exception eve) {
					// NOP
				}
			}
		}
		try {
            // Failure here is ignored; the caller's own makeDir call on the same path reports it.
            FileControl.makeDir(new File(PathConstants.DIR_SDCARD_HOME));
		}
		catch (IOException e) {
			// NOP
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// A pending transition is cancelled but its handler is kept, so onResume can reschedule
		// it. Otherwise the handler is dropped, and a later resume schedules nothing.
		if (mHandler != null && mHandler.hasMessages(0)) {
			mHandler.removeMessages(0);
		} else {
			mHandler = null;
		}
	}

	@Override
    public void onDestroy() {
    	super.onDestroy();

    	// Dismissing here keeps the dialog window from outliving the activity.
    	if (mDialog != null) {
    		mDialog.dismiss();
    		mDialog = null;
    	}
    }

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Back acts only on key up, and key down is consumed so the default back action never
        // runs. Dropping mHandler stops onPause and onResume from rescheduling the delay.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
            	mHandler = null;
            	finish();
            	return true;
            }
            else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            	return true;
            }
    	}
        return super.dispatchKeyEvent(event);
    }

    private void startActivityNextWrap() {
		// A message still queued after Back lands here and is ignored, because finish() was
		// already called.
		if (isFinishing()) {
			return;
		}
		// The folder confirmation path runs only for a subclass of this activity whose conversion
		// status is NEEDCREATEFOLDER. LogoActivity itself always goes straight on.
		if (getClass() != LogoActivity.class
		 && Common.checkConvertStatus(mPref) == Common.CONVERT_STATUS.NEEDCREATEFOLDER) {
            showCreateFolderConfirmDialog();
		}
		else {
			startActivityNext();
		}
    }

    void startActivityNext() {
		Intent intent = new Intent(this, TopMenueActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back from the top menu does not
		// return here.
		finish( );
    }

	/**
	 * 起動時のテンポラリフォルダ消去処理
	 */
	private void cleanupTempFolder() {
		Calendar caldt = Calendar.getInstance();
		long sysmills = caldt.getTimeInMillis(); // 現在時刻(ミリ秒)

		File file = new File(PathConstants.DIR_SCANDATA_TEMP);
		// Only subfolders whose names parse as a long are considered. Age in whole days is integer
		// division by 86400000 ms, and a folder is deleted only when that exceeds 7. A folder 8.5
		// days old gives 8 and is deleted, while 7.9 days gives 7 and is kept. A timestamp in the
		// future gives a negative age and is kept.
		for (File deleteFile : FileSortUtil.listSortedFiles(file)) {

			if (deleteFile.isDirectory() == false) {
				continue;
			}

			String str = deleteFile.getName();
			long filemills;
			try {
				// フォルダ名はミリ秒単位の時刻
				filemills = Long.parseLong(str);
			}catch (NumberFormatException ex) {
                continue;
            }

			long diffmills = (sysmills - filemills);
			long diffdate = (diffmills / 86400000L);
			if (diffdate <= 7L) {
				continue;
			}

			// フォルダ削除
            try {
                FileControl.delete(deleteFile);
            } catch (Exception e) {
                // A delete failure is logged and the loop goes on to the next folder.
                Log.i("FILE", "Tempolary Folder Erase Error !");
            }
		}
	}

}
