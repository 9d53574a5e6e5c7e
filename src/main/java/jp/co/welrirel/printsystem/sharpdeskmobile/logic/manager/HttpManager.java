/*
 * Sends profile add, change and delete requests to a device's web pages over HTTP and turns the
 * HTML reply into an integer result code. Each public entry point stores its arguments in the
 * shared m-fields and then calls postProfile. postProfile builds the URL with getPostUrl and the
 * form body with makePostData from those fields, posts the body and reads the whole reply. The
 * reply is judged by page title and by err or ok paragraph markers after the main div; ADD uses
 * its own judge, while MOD and DEL share the delete judge. delProfile leaves fields from an
 * earlier call in place, and the delete path reads only the name.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * Request state lives in instance fields rather than parameters, so each call on an instance
 * overwrites the values of the previous one.
 */
public class HttpManager {
	/**
	 * Set once by the constructor and used unchanged as the host part of every request URL.
	 */
	private final String mMfpIpAddr;
	private static final String POST_ADD_HTML = "addressentry_desktop.html";
	private static final String POST_ADD_NST = "addressentry_desktop_nst.html";
	private static final String POST_MOD_NST = "addressentry_desktop_nst_edit.html";
	private static final String POST_DEL_NST = "addressdelete_nst.html";
	/**
	 * Milliseconds, applied to both connect and read; expiry ends in SocketTimeoutException and a
	 * result of -1.
	 */
	private static final int POST_TIMEOUT = 20000;

	private String mMyname;
	private String mUser;
	private String mPassword;
	/**
	 * Holds the folder path and is sent as ggt_textbox(5).
	 */
	private String mSearchStr;
	private String mIpAddr;
	/**
	 * Selects the page in getPostUrl, the body shape in makePostData and the reply judge in
	 * postProfile.
	 */
	private Common.PROFILE_POST_TYPE mPostType;
	/**
	 * USERA_INVALID adds extra form fields and picks the non-nst add page.
	 */
	private Common.PROFILE_POST_USER_AUTH mUserAuthen;

	//ログイン画面が表示された場合の判定用
	private final String[] TITLES_LOGIN = {
			"ログイン",
			"Login",
			"Login",
			"Inicio de Sesión",
			"Connexion",
			"Login",
			"Nome di accesso",
			"Aanmelden",
			"Inloggning",
			"Innlogging",
			"Sisäänkirjautuminen",
			"Login",
			"Belépés",
			"Přihlášení",
			"Login",
			"Вход в систему",
			"Σύνδεση",
			"Início de Sessão",
			"Giriş",
			"Prihlásiť sa",
			"Conectare",
			"PIETEIKŠ.",
			"Início de Sessão",
			"登录",
			"登入",
			"Inici de sessió"
	};

	//エラー画面が表示された場合の判定用
	private final String[] TITLES_ERROR = {
			"エラー",
			"Error",
			"Error",
			"Error",
			"Erreur",
			"Fehler",
			"Errore",
			"Fout",
			"Fel",
			"Feil",
			"Virhe",
			"Fejl",
			"Hiba",
			"Chyba",
			"Błąd",
			"Ошибка",
			"Σφάλμα",
			"Erro",
			"Hata",
			"Chyba",
			"Eroare",
			"Kļūda",
			"Erro",
			"错误",
			"錯誤",
			"Error"
	};

	//アドレス帳画面が表示された場合の判定用
	private final String[] TITLES_ADDRESSBOOK = {
			"アドレス帳",
			"Address Book",
			"Address Book",
			"Libreta de Direcciones",
			"Carnet d&#39;adresses",
			"Adressbuch",
			"Rubrica",
			"Adresboek",
			"Adressbok",
			"Adressebok",
			"Osoitekirja",
			"Adressebog",
			"Címtár",
			"Adresář",
			"Książka Adresowa",
			"Адресная Книга",
			"Βιβλ. Διευθ.",
			"Livro De Endereços",
			"Adres Defterı",
			"Tel. zoznam",
			"Agendă",
			"Adrešu grāmata",
			"Livro de Endereços",
			"地址簿",
			"位址目錄",
			"Llibreta d&#39;adreces"
	};

	/**
	 * Joined to each title and lowercased before matching, so the title text must follow the tag
	 * directly with no spaces; some entries contain &#39; because the raw HTML is searched.
	 */
	private static final String TITLE_PREFIX = "<title>";
	public HttpManager(String IPv4) {
		mMfpIpAddr = IPv4;
	}

	/**
	 * 新規プロファイルを追加
	 *
	 * @param name プロファイル名
	 * @param filepath セットフォルダパス
	 * @param userAuthen 認証有無
	 * @param user スキャンアカウント名
	 * @param password スキャンアカウントパスワード
	 * @param ipAddress サーバIPアドレス
	 *
	 * @return 処理結果(-1:通信失敗 1:成功 2:通信エラー 3～6:レスポンス判定によるエラー)
	 */
	public int addProfile(String name, String filepath,
			Common.PROFILE_POST_USER_AUTH userAuthen, String user,
			String password, String ipAddress) {
		// The mode is stored with the other fields because postProfile reads it to choose the URL,
		// body and judge.
		mPostType = Common.PROFILE_POST_TYPE.ADD;
		mMyname = name;
		mUser = user;
		mPassword = password;
		mSearchStr = filepath;
		mIpAddr = ipAddress;
		mUserAuthen = userAuthen;
		return postProfile();
	}

	/**
	 * 既存プロファイルを変更
	 *
	 * @param name プロファイル名
	 * @param filepath セットフォルダパス
	 * @param userAuthen 認証有無
	 * @param user スキャンアカウント名
	 * @param password スキャンアカウントパスワード
	 * @param ipAddress サーバIPアドレス
	 *
	 * @return 処理結果(-1:通信失敗 1:成功 2:通信エラー 3～6:レスポンス判定によるエラー)
	 */
	public int modProfile(String name, String filepath,
			Common.PROFILE_POST_USER_AUTH userAuthen, String user,
			String password, String ipAddress) {
		mPostType = Common.PROFILE_POST_TYPE.MOD;
		mMyname = name;
		mUser = user;
		mPassword = password;
		mSearchStr = filepath;
		mIpAddr = ipAddress;
		mUserAuthen = userAuthen;
		return postProfile();
	}

	/**
	 * プロファイルを削除する
	 *
	 * @param name プロファイル名
	 *
	 * @return 処理結果(-1:通信失敗 1:成功 2:通信エラー 3～6:レスポンス判定によるエラー)
	 */
	public int delProfile(String name) {
		// Only the mode and name are set here; the other fields keep values from earlier calls and
		// are not read on the delete path.
		mPostType = Common.PROFILE_POST_TYPE.DEL;
		mMyname = name;
		return postProfile();
	}

	/**
	 * MFPにプロファイルを登録/変更/削除する。<br>
	 * {@link #addProfile(String, String, Common.PROFILE_POST_USER_AUTH,
	 * String, String, String)}<br>
	 * {@link #delProfile(String)}<br>
	 * {@link #modProfile(String, String, Common.PROFILE_POST_USER_AUTH,
	 * String, String, String)}
	 * から呼び出される。<br>
	 * @return 処理結果(-1:通信失敗 1:成功 2:通信エラー 3～6:レスポンス判定によるエラー)
	 */
	private int postProfile() {
		HttpURLConnection con = null;
		InputStreamReader in = null;
		BufferedReader buffReader = null;
		String urlStr = null;
		String postData = null;
		// Stays 2 for any status other than 200 or 206.
		int postResult = 2;

		try {
			// Both the URL and the body come from fields the calling public method has just set.
			urlStr = getPostUrl(mPostType, mUserAuthen, mMfpIpAddr);
			postData = makePostData(mPostType);
			URL url = new URL(urlStr);
			con = (HttpURLConnection) url.openConnection();

			con.setDoOutput(true);
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			con.setRequestProperty("X-SC-PROFILE", "NO-ALERT");
			//タイムアウト時間指定
			con.setConnectTimeout(POST_TIMEOUT);
			con.setReadTimeout(POST_TIMEOUT);
			con.connect();

			OutputStream cols = con.getOutputStream();
			String charset = "UTF-8";
			OutputStreamWriter osw = new OutputStreamWriter(cols, charset);
			// The writer is closed in finally so its buffered body is flushed to the connection
			// before the reply is read; a failed close is ignored and reading continues.
			try{
				osw.write(postData);
			}
			finally{
				try{
					osw.close();
				}
				catch(IOException e){
					//クローズできなかった場合でも、次の処理をする
				}
			}

			in = new InputStreamReader(con.getInputStream(), "UTF-8");
			buffReader = new BufferedReader(in);
			StringBuilder responce = new StringBuilder();
			String temp = null;
			boolean err = false;
			// Lines are joined without line breaks, and a line containing [949] anywhere sets err.
			while ((temp = buffReader.readLine()) != null) {
				if (temp.contains("[949]")) {
					err = true;
				}
				responce.append(temp);
				Log.d("PROFILE POST HTTP RET", temp);
			}
			Log.d("StringBuffer", buffReader.toString());

			int responseCode = con.getResponseCode();

			// Only 200 and 206 replies are judged; every other status yields 2.
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_PARTIAL:
				// MOD falls into the delete judge, so a change can only yield 1, 3 or 4.
				if (mPostType == Common.PROFILE_POST_TYPE.ADD) {
					postResult = ResponceDataJudge_add(responce.toString());
				} else {
					postResult = responceDataJudge_del(responce.toString());
				}
				// 追加時にレスポンスに[949]が含まれていた場合は2を返す
				if (postResult != 0 && Integer.valueOf(
						responseCode = con.getResponseCode()).toString()
						.startsWith("2")
						&& mPostType == Common.PROFILE_POST_TYPE.ADD
						&& err) {
					postResult = 2;
				}
				Log.d("PROFILE POST HTTP RET", Integer.valueOf(responseCode)
						.toString());
				Log.d("PROFILE POST HTTP RET", con.getResponseMessage());
				break;
			case HttpURLConnection.HTTP_NOT_MODIFIED:
			case HttpURLConnection.HTTP_NOT_FOUND:
			case 416:
			default:
				postResult = 2;
				break;
			}

		} catch (SocketTimeoutException e) {
			postResult = -1;
		} catch (MalformedURLException e) {
			Log.d("PROFILE POST FAIL", e.getMessage());
			postResult = -1;
		} catch (IOException e) {
			Log.d("PROFILE POST FAIL", e.getMessage());
			postResult = -1;
		}  finally {
			// Close failures are swallowed and the computed result is still returned.
			try {
				if (null != buffReader) {
					buffReader.close();
				}
				if (null != in) {
					in.close();
				}
				if (null != con) {
					con.disconnect();
				}
			} catch (Exception e) {
				// クローズ失敗は無視する
			}
		}
		return postResult;
	}

	/**
	 * プロファイル用POSTデータを作成する。
	 *
	 * @param postType
	 *            POSTするデータの種類
	 * @return
	 * <ul>
	 *   <li>POSTデータ</li>
	 * </ul>
	 */
	private String makePostData(Common.PROFILE_POST_TYPE postType) {
		StringBuilder postdata = new StringBuilder();

		if (postType == Common.PROFILE_POST_TYPE.ADD
				|| postType == Common.PROFILE_POST_TYPE.MOD) {

			try {
				// The extra fields appear only for USERA_INVALID.
				if (mUserAuthen == Common.PROFILE_POST_USER_AUTH.USERA_INVALID) {
					postdata.append("addrDeskWebChange=&");
					postdata.append(String.format("helpbtn=%s&",
							URLEncoder.encode("ヘルプ(I)", "UTF-8")));
					postdata.append("ggt_select(2)&");
					postdata.append("comprofSearchNo=&");
				}
				postdata.append(String.format("ggt_textbox(4)=%s&",
						URLEncoder.encode(mMyname, "UTF-8")));
				postdata.append(String.format("ggt_textbox(5)=%s&",
						URLEncoder.encode(mSearchStr, "UTF-8")));

				if (mUserAuthen == Common.PROFILE_POST_USER_AUTH.USERA_INVALID) {
					postdata.append("ggt_textbox(6)=&");
					postdata.append("ggt_select(7)=1&");
				}
				postdata.append("ggt_checkbox(8)=1&");
				// The server address is inserted without URL encoding, unlike the name and path.
				postdata.append(String.format("ggt_textbox(9)=%s&", mIpAddr));
				// The port value is fixed and does not come from any argument.
				postdata.append(String.format("ggt_textbox(10)=%s&",
						Integer.valueOf(4687)));
				postdata.append("ggt_textbox(11)=&");
				if (mUserAuthen == Common.PROFILE_POST_USER_AUTH.USERA_INVALID) {
					postdata.append("ggt_select(13)=2&");
					postdata.append("ggt_select(15)=1&");
				}
				// A null user or password is formatted by %s as the four letters null rather than
				// left empty.
				postdata.append(String.format("ggt_textbox(16)=%s&",
						null == mUser ? null : URLEncoder.encode(mUser, "UTF-8")));
				postdata.append(String.format("ggt_textbox(17)=%s&",
						null == mPassword ? null : URLEncoder.encode(mPassword, "UTF-8")));
				// Checkbox 18 is sent only when the password is non-empty.
				if (null != mPassword && !mPassword.equals("")) {
					postdata.append("ggt_checkbox(18)=1&");
				}
				postdata.append("action=desksubmitbtn&");

				// ggt_hidden(1) is empty for an add and 4 for a change; without USERA_INVALID the
				// body ends with a trailing &.
				if (mUserAuthen == Common.PROFILE_POST_USER_AUTH.USERA_INVALID) {
					if (mPostType == Common.PROFILE_POST_TYPE.ADD) {
						postdata.append("ggt_hidden(1)=&");
					} else {
						postdata.append("ggt_hidden(1)=4&");
					}
					postdata.append("ggt_hidden(100)=0");
				}
			} catch (Exception e) {
				// Any exception here, such as from encoding a null name, stops appending, and the
				// body built so far is still returned and posted.
				Log.d("PROFILE POST FAIL", e.getMessage());
			}
		} else {
			// For the name "A B" the delete body is ggt_textbox(1)=A+B&action=deletebtn, since
			// URLEncoder turns a space into +.
			try {
				postdata.append(String.format("ggt_textbox(1)=%s&",
						URLEncoder.encode(mMyname, "UTF-8")));
			} catch (Exception e) {
				Log.d("PROFILE POST FAIL", e.getMessage());
			}

			postdata.append("action=deletebtn");
		}

		return postdata.toString();
	}

	/**
	 * MFPへのPOSTURLを作成する。
	 */
	private String getPostUrl(Common.PROFILE_POST_TYPE postType,
			Common.PROFILE_POST_USER_AUTH userAuth, String mfpIpaddress) {

		// ADD picks its page by auth mode, while MOD and DEL ignore auth; if no case matches, null
		// is returned.
		String postUrl = null;
		switch (postType) {
		case ADD:
			if (userAuth == Common.PROFILE_POST_USER_AUTH.USERA_INVALID) {
				postUrl = String.format("http://%s/%s", mfpIpaddress,
						POST_ADD_HTML);
			} else {
				postUrl = String.format("http://%s/%s", mfpIpaddress,
						POST_ADD_NST);
			}
			break;
		case MOD:
			postUrl = String.format("http://%s/%s", mfpIpaddress, POST_MOD_NST);
			break;
		case DEL:
			postUrl = String.format("http://%s/%s", mfpIpaddress, POST_DEL_NST);
			break;
		}

		return postUrl;
	}

	/**
	 * 追加時のレスポンスデータの判断を行う。
	 */
	private int ResponceDataJudge_add(String data) {
		// Result 3 or 4 from the title check wins; otherwise the main div decides: err gives 6, ok
		// gives 1, and neither or no div gives 5.
		int judge = 0;
		judge = CheckResponseData_title(data);
		if (judge != 0) {
			return judge;
		}

		String divClassText = "<div class=\"main\">";
		String divIdText = "<div id=\"main\"";
		// The reply is lowercased so the lowercase tag text matches case-insensitively; if "<div
		// class="main">" starts at 100, the err search begins at 118, past its 18 characters.
		int start = data.toLowerCase().indexOf(divClassText);
		// div class="main" が無い場合は div id="main" で探す
		if (-1 == start) {
			// The id form has no closing >, so it also matches a div carrying further attributes.
			divClassText = divIdText;
			start = data.toLowerCase().indexOf(divClassText);
		}
		if (-1 != start) {
			int end = data.toLowerCase().indexOf("<p class=\"err\"",
					start + divClassText.length());
			if (-1 != end) {
				judge = 6;
			} else {
				end = data.toLowerCase().indexOf("<p class=\"ok\"",
						end + divClassText.length());
				if (-1 != end) {
					judge = 1;
				} else {
					judge = 5;
				}
			}
		} else {
			judge = 5;
		}
		return judge;
	}

	/**
	 * タイトルからのレスポンスデータの判断を行う。
	 */
	private int CheckResponseData_title(String data) {
		// Address book titles are checked first, so such a page returns 0 even if a login or error
		// title also appears.
		for (String title : TITLES_ADDRESSBOOK) {
			if (data.toLowerCase().contains(
					TITLE_PREFIX.toLowerCase() + title.toLowerCase())) {
				return 0;
			}
		}

		for (String title : TITLES_LOGIN) {
			if (data.toLowerCase().contains(
					TITLE_PREFIX.toLowerCase() + title.toLowerCase())) {
				return 3;
			}
		}

		for (String title : TITLES_ERROR) {
			if (data.toLowerCase().contains(
					TITLE_PREFIX.toLowerCase() + title.toLowerCase())) {
				return 4;
			}
		}
		// No known title gives 0 as well, which lets the add judge go on to the div markers.
		return 0;
	}

	/**
	 * 削除時のレスポンスデータの判断を行う。
	 */
	private int responceDataJudge_del(String data) {
		// Unlike the add judge there is no title check: err gives 4, ok gives 1, and neither or no
		// main div gives 3.
		int judge = 0;
		String divClassText = "<div class=\"main\">";
		String divIdText = "<div id=\"main\"";
		int start = data.toLowerCase().indexOf(divClassText);
		// div class="main" が無い場合は div id="main" で探す
		if (-1 == start) {
			divClassText = divIdText;
			start = data.toLowerCase().indexOf(divClassText);
		}
		if (-1 != start) {
			int end = data.toLowerCase().indexOf("<p class=\"err\"",
					start + divClassText.length());
			if (-1 != end) {
				judge = 4;
			} else {
				end = data.toLowerCase().indexOf("<p class=\"ok\"",
						end + divClassText.length());
				if (-1 != end) {
					judge = 1;
				} else {
					judge = 3;
				}
			}
		} else {
			judge = 3;
		}
		return judge;
	}
}
