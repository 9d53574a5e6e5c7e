/*
 * Serves one FTP control connection on its own thread: it reads command lines from the client
 * socket, dispatches each by reflection to a method of this class named after the upper-cased
 * command word, and sends back the string that method returns as the reply. Session state lives in
 * instance fields shared by the handlers: login, current path, transfer type, restart offset,
 * pending rename, and the data endpoint set by PORT/EPRT or PASV/EPSV. File commands resolve names
 * with makePath and ask the daemon for a virtual object whose canRead/canList/canWrite flags
 * choose the reply. Transfers take their socket from buildDataConnection, which uses up the
 * endpoint. The inner Passive thread accepts the data connection for passive mode.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * One instance per accepted control socket; the daemon starts it as a thread, and run drives the
 * whole session until QUIT, end of stream, a socket error or stopConnection.
 */
@SuppressWarnings({"rawtypes","unchecked","WeakerAccess"})
public class FTPDConnection extends Thread{
    // HELP command texts
    public static final String XPWD_HELP = "PWD - obtain current directory.";
    // HELP finds these texts by field name, first as "<CMD>_HELP" (or "SITE_<CMD>_HELP"), then as
    // "HELP_<CMD>" (or "SITE_<CMD>"), so a new entry must follow one of those patterns and stay
    // public to be found by getField.
    public static final String MKD_HELP = "MKD name - create a directory.";
    public static final String RMD_HELP = "RMD name - remove a directory.";
    public static final String DELE_HELP = "DELE name - delete a file.";
    public static final String RNFR_HELP = "RNFR name - specify a file to be renamed.";
    public static final String RNTO_HELP = "RNTO name - rename to a name.";
    public static final String RETR_HELP = "RETR name - retrieve a file.";
    public static final String STOR_HELP = "STOR name - store a file.";
    public static final String APPE_HELP = "APPE name - append to a file.";
    public static final String MDTM_HELP = "MDTM name - get a file modification time.";
    public static final String SIZE_HELP = "SIZE name - get a file size in bytes.";
    // Found by "SITE HELP MIME" through the fallback name "SITE_" + element, because
    // "SITE_MIME_HELP" does not exist.
    public static final String SITE_MIME = "MIME file - find out MIME-type of a file.";
    public static final String LIST_HELP = "LIST name - get detailed directory file list.";
    public static final String NLST_HELP = "NLST name - get directory file list.";
    public static final String SYST_HELP = "SYST name - report system version.";
    public static final String USER_HELP = "USER username - identify yourself.";
    public static final String PASS_HELP = "PASS password - specify login password.";
    public static final String REST_HELP = "REST offset - start transfer at the specified offset.";
    public static final String CWD_HELP = "CWD dir - change current directory.";
    public static final String CDUP_HELP = "CDUP - go to the parent directory.";
    public static final String PORT_HELP = "PORT a1,a2,a3,a4,p1,p2 - set up a data port on the client.";
    public static final String EPRT_HELP = "EPRT |af|ad|pt| - set up a data port on the client.";
    public static final String PASV_HELP = "PASV - request a data port on the server.";
    public static final String EPSV_HELP = "EPSV - request a data port on the server.";
    public static final String TYPE_HELP = "TYPE type - transfer mode: I for binary, A for ASCII transfer.";
    public static final String HELP_HELP = "HELP command - information on a command.";
    public static final String SITE_HELP = "SITE <cmd> - site-specific commands.";
    public static final String SITE_HELP_HELP = "HELP command - information on a site command.";
    public static final String NOOP_HELP = "NOOP - ignored.";
    // Found by "HELP QUIT" through the fallback name "HELP_" + element, because "QUIT_HELP" does
    // not exist.
    public static final String HELP_QUIT = "QUIT - close the connection.";
    // Data transfer mode
    public static final int DATA_ASCII = 0;
    private static final int DATA_BIN = 1;

    // 改行コード
    private static final String CR = "\r";
    private static final String LF = "\n";
    // Every control reply line ends with CRLF, including the continuation lines of multi-line
    // replies built in CWD and HELP.
    private static final String CRLF = "\r\n";

    // Shown in the greeting and in the SYST reply.
    private static final String version = "0.5";

    // This ftp server instance
    private final FTPDaemon server;
    // Socket communication output(送信データ)
    private PrintWriter outcoming;
    // Input from socket(受信データ)
    private BufferedReader incoming;
    // Keeps true if the user was authentified successfully
    private boolean authentified;
    // Data transfer mode
    private int dataMode;
    // FTP サーバーにログインしているユーザーの情報
    private String user;
    // Password challenge
    private String challenge;
    // Used to generate challenges, cookies, etc.
    private Random random;
    // Address of the client on the control connection
    private final InetAddress clientAddress;
    // Dataport used by the client to accept data connection
    private InetAddress dataHost;
    // Set together with dataHost by PORT or EPRT. buildDataConnection clears dataHost but not
    // dataPort, so the 150 reply prints the last value set here, or 0 if none was set, even for
    // passive transfers.
    private int dataPort;
    // Restart offset pointer
    private long restartOffset;
    // Name of the file to rename
    private String renameName;
    /* Keeps the rename name valid only for the command that
        directly follows RNFR */
    private boolean renameNameFlag;
    // State variable for passive mode
    private Passive passive;
    // 現在のディレクトリ
    private String path = "/";
    // 接続が終了する条件
    private volatile boolean stop;
    // 印刷拡張子
    private final String DEFAULT_EXTENSIONS = ".txt,.pdf,.tif,.tiff,.ndx";
    private final String DEFAULT_EXTENSIONS_TOKEN = ",";
    private final String FTP_KEY = "Software\\SharpLabs\\SharpDesk\\ftp";
    // 複数行の応答を返してよいか。パスワードが'-'で始まる場合はfalse。
    private boolean multilineAllowed;

    // The PrintWriter is created with autoflush, but autoflush only applies to
    // println/printf/format, so each print below is followed by an explicit flush().
    public FTPDConnection (FTPDaemon server, Socket socket) throws IOException {
    	// The static counter is post-incremented, so the first connection's thread is named
    	// "FTPDConnection 0 connections"; the thread joins the daemon's thread group.
    	super(server.getFTPThreadGroup(), "FTPDConnection " + connection_count++ + " connections");
        this.server = server;
        this.clientAddress = socket.getInetAddress();
        System.currentTimeMillis();
        // Replies are encoded with the platform default charset, while commands are decoded with
        // the daemon's displayLang encoding.
        outcoming = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
        incoming = new BufferedReader(new InputStreamReader(socket.getInputStream(), FTPDaemon.displayLang));
        // Initialize random seed and challenge
        random = new Random(server.nextRandom());
        // session closed of not
        stop = false;
    }
    // Shared by all connections and used only to number thread names.
    private static int connection_count;
    // Debug logging is disabled
    private boolean debug(){
        // Always false, so every debug-guarded print in run is skipped.
        return false;
    }
    // The volatile flag is only checked at the top of run's loop, so a thread blocked in readLine
    // finishes only after that call returns or fails.
    void stopConnection() {
        this.stop = true;
    }
    // 拡張子のフィルター(現在はすべて許可)
    private boolean extAllowed(String filePath){
        // Returns true for every path, so STOR never takes its "extension not allowed" branch.
        return true;
    }
    // 接続完了後のFile送受信タイプASCII or Binary
    private String getDataType() {
        if( dataMode == DATA_ASCII ){
            return "ASCII";
        } else {
            return "Binary";
        }
    }
    // 外部APをホストとした接続(PASV EPSV実行後接続)を確立する。
    private Socket buildDataConnection(String fileName, String type, long size) throws Exception{
        // Passive mode wins if both a Passive and a PORT/EPRT host are pending. Each is cleared
        // after one use, so every transfer needs a fresh PORT, EPRT, PASV or EPSV. Without either,
        // the FTPDException becomes a "550" reply in run.
        Socket dataSock;
        if( passive != null ){
            //PASV or EPSVコマンド実行後の通信
            dataSock = passive.getConnection();
            // passive.getConnection blocks until the Passive thread has accepted a client socket
            // or failed; a stored accept error is rethrown here.
            passive = null;
        } else if( dataHost != null ) {
            //PORT or EPRTコマンド実行後の通信
            dataSock = new Socket(dataHost, dataPort);
            dataHost = null;
        } else {
            throw new FTPDException("Cannot build data connection: use PORT or PASV first.");
        }
        // Sends the preliminary 150 reply before any data moves; the caller returns the final 226
        // or error reply. A size below 0 (STOR, APPE, LIST) omits the byte count, e.g. size 1024
        // appends " (1024 bytes)." and -1 just ".".
        outcoming.print(
                "150 " + type + " data connection for " + fileName +
                " (" + dataSock.getInetAddress().getHostAddress() + ","
                + dataPort + ")" +
                (size >= 0 ? " (" + size + " bytes)." : ".") +
                CRLF
        );
        outcoming.flush();
        return dataSock;
    }

    // Reseeds from the generator's next value plus the clock, then returns the hex text of a mixed
    // pair of random longs; the result is never null, so USER always shows it in parentheses.
    private String nextChallenge() {
        random.setSeed(random.nextLong() + System.currentTimeMillis());
        return Long.toHexString((random.nextLong() >> 8) + random.nextLong());
    }

    // Draws from this connection's generator; it does not reseed it.
    public long nextRandom() {
        return random.nextLong();
    }

    // Returns the current path for null. Otherwise backslashes become slashes, a relative name is
    // joined to path, and the result is rebuilt segment by segment: empty segments vanish and ".."
    // drops the preceding one. Example: path "/home/u" with "docs/../a.txt" gives
    // "/home/u/docs/../a.txt", tokens home,u,docs,..,a.txt, kept home,u,a.txt, result
    // "/home/u/a.txt". "/a//b" gives "/a/b".
    private String makePath(String newpath) {
        String fullPath;
        if( newpath == null ){
            return path;
        }
        fullPath = newpath.replace('\\', '/');
        // A leading slash or a drive letter such as "C:" marks an absolute path, which is used as
        // given.
        if (fullPath.startsWith( "/" ) || (
                fullPath.length() > 1 &&
                fullPath.charAt(1) == ':')) {
            // 絶対パス
        } else {
            // 相対パス 現在のパスに連結
            if (fullPath.endsWith("/")) {
                fullPath = path + fullPath;
            } else {
                fullPath = path + "/" + fullPath;
            }
        }
        // StringTokenizer skips empty tokens, so repeated slashes collapse; p is sized to the
        // token count, which bounds i.
        StringTokenizer parser = new StringTokenizer(fullPath, "/");
        int i = 0;
        // Windows のドライブ指定パスの場合true
        boolean winPath = fullPath.length() > 1 && fullPath.charAt(1) == ':';
        String p[] = new String[parser.countTokens()];
        while (parser.hasMoreTokens()) {
            String token = parser.nextToken();
            // A ".." steps back one kept segment by lowering i; later tokens overwrite the
            // discarded slot.
            if (token.equals("..") && i > 0) {
                i--;
            } else {
                p[i ++] = token;
            }
        }
        StringBuilder buf = new StringBuilder();
        for (int j = 0; j < i; j++) {
            if (winPath == false || j != 0) {
                buf.append('/');
            }
            buf.append(p[j]);
        }
        // An empty result becomes "/" and a bare drive becomes "C:/", so the returned path is
        // never empty.
        if (i == 0 || (winPath && i == 1)) {
            buf.append('/');
        }
        return buf.toString();
    }

    /**
     * コネクション。ソケットを使って接続してクライアントからコマンドを送る動作。
     */
    public final void run() {
        // The variable command holds the reply to send at the top of each pass and the received
        // line after readLine. Each handler's return value therefore becomes the next reply,
        // starting with the 220 greeting.
        try {
            // Dispatch only matches methods that take exactly one String, so the two-argument LIST
            // and HELP helpers cannot be called as commands.
            final Class invokeParams[] = {String.class};
            // QUIT sets this instead of leaving at once, so the loop first sends "221 Goodbye."
            // and then breaks.
            boolean quit = false;
            // 最初
            // Severのメッセージを生成
            String command = "220 " + server.getServerName() +
                    " FTP server (Version SharpDesk-" + version + ") ready.";

            while (stop == false) {
                //OutputLog
                if( debug() ) {
                    System.err.println("FTP>" + command);
                }
                // ソケットに書き込み
                outcoming.print(command + CRLF);
                outcoming.flush();
                // リスナーにも通知
                server.notifyListenersReply(this, command);
                //終了コマンドが送信されたらループ抜ける
                if (quit == true) {
                    // Leaving here skips the read, so no further command is accepted after the
                    // goodbye reply.
                    break;
                }
                //コマンドの読み込み待ち
                try {
                    // Blocks until a full line arrives; on the thread's own socket this is the
                    // main waiting point of the session.
                    command = incoming.readLine();
                } catch (SocketException e) {
                    if( debug() ) {
                        System.err.println("FTP>incoming.readLine() failed: " + e + "-closing the connection.");
                    }
                    // With stop set, continue ends the while loop at its condition without sending
                    // anything more.
                    stop = true;
                    continue;
                } catch (InterruptedIOException e) {
                    if( debug() ) {
                        System.err.println("FTP>incoming.readLine() IOException: " + e);
                    }
                    // An interrupted read, such as a socket timeout, loops back, and the top of
                    // the loop writes the previous reply again before reading once more.
                    continue;
                } catch (Exception e) {
                    if( debug() ) {
                        System.err.println("FTP>incoming.readLine() failed: " + e);
                    }
                    continue;
                }
                //リスナーにも通知
                server.notifyListeners(this, command);
                // End of stream (null) or an empty line ends the session through the cleanup after
                // the try.
                if( command == null || command.length() == 0 ){
                    break;
                }
                // A rename source lives for exactly one following command. RNFR sets renameName,
                // the next line sets the flag and can use it in RNTO, and the line after that
                // clears it. So "RNFR a", "NOOP", "RNTO b" gives 503.
                if (renameNameFlag == true) {
                    renameNameFlag = false;
                    renameName = null;
                }
                if (renameName != null) {
                    renameNameFlag = true;
                }
                // Parse the command
                debug();
                String arg = null;
                // Only the first space splits the line. "stor My File.pdf" gives command "STOR"
                // and arg "My File.pdf"; the argument keeps its case and inner spaces, and a line
                // without a space leaves arg null.
                int skipSpaceIndex = command.indexOf(' ');
                // クライアントからのコマンドを変数に
                if (skipSpaceIndex < 0) {
                    command = command.toUpperCase();
                } else {
                    arg = command.substring(skipSpaceIndex + 1);
                    command = command.substring(0, skipSpaceIndex).toUpperCase();
                }
                // クライアントからのコマンドを実行
                // クライアントから送られたcommandが"QUIT"の場合コネクションクローズ
                if (command.equals("QUIT")) {
                    command = "221 Goodbye.";
                    quit = true;
                    continue;
                    // authentificatedがFalseの場合認証をしていないのでエラー
                } else if (authentified == false) {
                    if (!command.equals("USER") &&
                            !command.equals("PASS") &&
                            !command.equals("HELP")) {
                        command = "530 Please login with USER and PASS.";
                        continue;
                    }
                }
                try {
                    debug();
                    // 処理メソッドが存在する場合返す
                    if (command.equals("SITE")) {
                        //SITE対応
                        if (arg == null) {
                            arg = "";
                        }
                        // SITE folds its first word into the method name: "SITE help mime" calls
                        // SITE_HELP("mime"), while a bare "SITE" builds "SITE_" and ends in the
                        // 500 reply.
                        int spaceIndex = arg.indexOf(' ');
                        if (spaceIndex < 0) {
                            command = command + "_" + arg.toUpperCase();
                            arg = null;
                        } else {
                            command = command + "_" + arg
                                    .substring(0, spaceIndex).toUpperCase();
                            arg = arg.substring(spaceIndex + 1);
                        }
                    }
                    // getDeclaredMethod also finds private methods such as CWD. Any one-String
                    // method of this class whose name equals the upper-cased command is callable,
                    // so a new command is added by adding such a method.
                    Method executable = FTPDConnection.class
                            .getDeclaredMethod(command, invokeParams);
                    command = (String) executable.invoke(this, arg);
                } catch (InvocationTargetException e) {
                    // commandの処理ができなかった場合。対応する例外発生のメッセージを返す。
                    Throwable target = e.getTargetException();
                    // Handler failures are mapped to replies. FTPDException and IOException,
                    // including UnknownHostException from PORT/EPRT, become 550.
                    if (target instanceof FTPDException) {
                        command = "550 " + target.getMessage();
                    } else if (target instanceof IOException) {
                        command = "550 I/O Error: " + target.getMessage();
                    } else if (arg == null && target instanceof NullPointerException) {
                        // A NullPointerException with no argument means a command that needs one
                        // got none, e.g. "TYPE" alone fails on arg.toUpperCase() and gets 501.
                        command = "501 Syntax error in parameters or arguments.";
                    } else {
                        // Any other failure leaves the loop and reaches the outer catch, which
                        // sends a 555 reply and ends the session.
                        throw e;
                    }
                } catch (NoSuchMethodException e) {
                    // Also reached when the name exists but not with a single String parameter.
                    command = "500 '" + command + "': command not understood.";
                }
            } // closed of while Loop
        } catch (RuntimeException e){
            // Runtime exceptions propagate out of the thread unchanged, without a 555 reply.
            throw e;
        }
        catch (Exception e) {
            // error
            try {
                Throwable c = e;
                // c にe(例外のメッセージ)を設定
                // targetがInvocationTargetExceptionの場合c に(InvocationTargetExceptionが渡したメッセージ)を設定
                while (c instanceof InvocationTargetException) {
                    // Unwraps any chain of InvocationTargetException so the reply names the
                    // handler's own exception.
                    c = ((InvocationTargetException) c).getTargetException();
                }
                // conmand にPrintWriter(エラー)にメッセージを書き出す
                outcoming.print("555 Error: " + c.toString().replace('\n', ' ') + CRLF);
                // Newlines in the message are replaced so the error stays a single reply line; a
                // failure while writing it is ignored because the session is ending anyway.
                outcoming.flush();
            }
            catch (RuntimeException f) {
                throw f;
            }
            catch (Exception f) {
            }
        }
        // リスナーにも通知
        if (passive != null) {
            // A PASV/EPSV that no transfer used still holds a server socket; closing it also makes
            // a pending accept in Passive.run fail and finish.
            try {
                passive.psock.close();
            } catch (IOException e) {
            }
        }
        // A null command tells listeners that this connection has ended.
        server.notifyListeners(this, null);
    }

    // Every USER logs the session out, so PASS must follow. "anonymous" is treated as "ftp", and
    // guest login applies only when the daemon allows anonymous access; otherwise a new challenge
    // is made and shown, and "ftp" also takes this path. Both outcomes reply 331. With no
    // argument, user.equals throws and run answers 501.
    public String USER(String user) {
        this.user = user;
        String method;
        this.authentified = false;
        // "anonymous"が入力されている場合"ftp"
        if (user.equals("anonymous")) {
            // The reply text below still shows the name as typed.
            this.user = "ftp";
        }
        if (this.user.equals("ftp") && server.getAllowAnonymous()) {
            method = "Guest login ok, send your complete e-mail address as password.";
        } else {
            // Stored for the following PASS, which passes it to the daemon's userHome check.
            challenge = nextChallenge();
            method = "Password required for " + user + (challenge == null
                    ? "."
                    : " (" + challenge + ").");
        }
        // メッセージを返す
        return "331 " + method;
    }

    public String PASS(String password) throws InterruptedException {
        // Without a prior USER the reply is delayed one second and refused.
        if( user == null ) {
            //UnAuthentificate response.
            Thread.sleep(1000);
            return "530 Login incorrect.";
        }
        if (authentified == true) {
            return "503 Login with USER first.";
        }
        // パスワードが'-'で始まる場合は複数行応答を使わない
        multilineAllowed = password.startsWith("-") != true;
        // The daemon returns the user's home path on success or null on failure; the home becomes
        // the starting directory. For guest logins the challenge is whatever an earlier USER left,
        // or null.
        String userHome = server.userHome(user, password, challenge);
        if (userHome != null) {
            authentified = true;
            path = userHome;
            return "230 User " + user + " logged in.";
        } else {
            // ログイン失敗時も対応する
            Thread.sleep(1000);
            return "530 Login incorrect.";
        }
    }

    // Private, but still reachable by reflective dispatch. The directory must be listable; path is
    // updated before the annotation is read, so a read error after that point still leaves the new
    // path in place.
    private String CWD(String pathItem) throws IOException, FTPDException{
        //commandの相対パスをフルパスに。例１...../FTP/testdir/testdir2/..
        //                          フルパス.[/FTP/testdir/]
        String fullPath = makePath(pathItem);
        // The daemon resolves the full path for this user; with no argument makePath returns the
        // current path, so "CWD" alone re-enters it.
        VirtualObject po = server.produceObject(fullPath, user);
        if (po.canList() == false) {
            return "550 '" + pathItem + "': Directory not accessible.";
        }
        Reader reader = po.getAnnotationReader();
        // 履歴コマンドで行き来するために再設定。
        path = fullPath;
        // Annotation lines are sent as "250-" continuation lines before the final "250 CWD command
        // successful." line, unless the password began with '-'.
        if (reader != null && multilineAllowed == true) {
            StringBuilder command = new StringBuilder();
            BufferedReader buffered = new BufferedReader(reader);
            String line;
            while ((line = buffered.readLine()) != null) {
                command.append("250-")
                        .append(line)
                        .append(CRLF);
            }
            buffered.close();
            command.append("250 CWD command successful.");
            return command.toString();
        } else {
            return "250 CWD command successful.";
        }
    }

    // The argument is ignored; ".." moves up one segment through makePath, e.g. "/a/b" to "/a",
    // and "/" stays "/".
    public String CDUP(String pathItem) throws IOException, FTPDException{
        return CWD("..");
    }

    // For users limited to their home, the path is shown relative to it, e.g. "/home/u/docs" with
    // home "/home/u" shows "/docs". Other users see the full path.
    public String XPWD(String arg) {
        // .replace('\n', ' ')us to avoid injecting '\n' in the response.
        // 現在ユーザー履歴
        String currentPath = path.replace('\n', ' ');
        // ユーザーのホームパス
        String userHome = server.getUserHome(user);
        // ホームのみアクセス許可の場合、
        if (server.getUserByName( user ).getHomeOnlyAccess() ) {
            // If the daemon has no home for this user, "unknown" is shown instead.
            if( userHome != null ){
                // コマンドのユーザーの相対パスをホームパス
                return "257 \"" + subtractPath(currentPath, userHome) + "\" is current directory.";
            } else {
                return "257 \"" + "unknown" + "\" is current directory.";
            }
        } else {
            return "257 \"" + currentPath + "\" is current directory.";
        }
    }
    // コマンドののフルパスをホームのパスに変換
    private String subtractPath(String commandPath, String userHome) {
        // 絶対パスを\を/にする
        String abstractPath = commandPath.replace('\\', '/');
        String userPath = userHome.replace('\\', '/');
        if( abstractPath.length() > userPath.length() ){
            return abstractPath.substring(userPath.length());
        } else {
            return "/";
        }
    }

    // Case-insensitive; only I (binary) and A (ASCII) change dataMode, and any other type leaves
    // it unchanged. With no argument, toUpperCase throws and run answers 501.
    public String TYPE(String arg) {
        arg = arg.toUpperCase();
        if (arg.equals("I")) {
            dataMode = DATA_BIN;
            return "200 Type set to I.";
        } else if (arg.equals("A")) {
            dataMode = DATA_ASCII;
            return "200 Type set to A.";
        } else {
            return "500 'TYPE " + arg + "': command not understood.";
        }
    }

    /* EPRT: like PORT, but also works with IPv6.
     * format: |<net prt>|<host>|<port>|
     */
    public String EPRT(String arg) throws UnknownHostException {
        // -1 keeps trailing empty strings
        String eprt[] = arg.split("\\|", -1);
        // The limit -1 keeps trailing empty fields, so "|1|host|2000|" splits into "", "1",
        // "host", "2000", "". Exactly five fields with empty ends are required.
        if (eprt.length != 5 || eprt[0].length() != 0
                || eprt[4].length() != 0) {
            return "500 'EPRT " + arg + "': command not understood.";
        }
        // 1 means IPv4 and 2 means IPv6; any other family is refused with 522.
        if (!"1".equals(eprt[1]) && !"2".equals(eprt[1])) {
            return "522 Network protocol not supported, use (1,2)";
        }
        InetAddress host;
        int port;
        try {
            // getByName resolves host names as well as literals; a lookup failure throws
            // UnknownHostException, which run answers with 550.
            host = InetAddress.getByName(eprt[2]);
            port = Integer.parseInt(eprt[3]);
        } catch (NumberFormatException e) {
            return "500 'EPRT " + arg + "': command not understood.";
        }
        // check the protocol number is the kind of the interface address
        if (!("1".equals(eprt[1]) && host instanceof Inet4Address)
                && !("2".equals(eprt[1]) && host instanceof Inet6Address)) {
            return "500 'EPRT " + arg + "': command not understood.";
        }
        // the data connection must go to the client of this session
        if (!isClientAddress(host)) {
            return "500 'EPRT " + arg + "': command not understood.";
        }
        // Accepted only when the family matches the address type and the address equals the
        // control client's address.
        dataHost = host;
        dataPort = port;
        return "200 EPRT command successful.";
    }

    // The last two comma fields are the port bytes and everything before them is the address with
    // commas turned into dots. Example "…,7,208": port 7*256+208 = 2000.
    public String PORT(String arg) throws UnknownHostException {
        // コマンドと引数をport番号1、port番号2とIPアドレスに分ける
        int indexLastComma = arg.lastIndexOf(',');
        if (indexLastComma < 0) {
            return "500 'PORT " + arg + "': command not understood.";
        }
        // Searching back from just before the last comma finds the separator between the two port
        // bytes.
        int indexSecondLastComma = arg.lastIndexOf(',', indexLastComma - 1);
        if( indexSecondLastComma < 0 ){
            return "500 'PORT " + arg + "': command not understood.";
        }
        try {
            InetAddress host = InetAddress.getByName(arg.substring(0, indexSecondLastComma).replace(',', '.'));
            // Non-numeric parts throw NumberFormatException, which falls through to the same 500
            // reply as a foreign address.
            int port = Integer.parseInt(arg.substring(indexSecondLastComma + 1, indexLastComma)) * 256
                    + Integer.parseInt(arg.substring(indexLastComma + 1));
            // the data connection must go to the client of this session
            if (isClientAddress(host)) {
                dataHost = host;
                dataPort = port;
                return "200 PORT command successful.";
            }
        } catch (NumberFormatException e) {
            // Fall through for the right error message.
        }
        return "500 'PORT " + arg + "': command not understood.";
    }

    // Plain equality with the control socket's peer address; a null on either side is rejected.
    private boolean isClientAddress(InetAddress host) {
        return host != null && clientAddress != null && clientAddress.equals(host);
    }

    // Reuses a Passive already waiting, so a repeated PASV reports the same port instead of
    // opening another socket.
    public String PASV(String arg) throws IOException {
        if (passive == null) {
            passive = new Passive();
            passive.listen();
        }
        int port = passive.getPort();
        // The port is split into high and low bytes, e.g. 2000 is sent as ",7,208"; the address is
        // the one the passive socket is bound to.
        return "227 Entering Passive Mode (" +
                passive.getInetAddress().getHostAddress().replace('.', ',') +
                "," + (port >> 8) + "," + (port & 0xFF) +
                ")";
    }

    // Same listener handling as PASV, but only the port is reported, in the "|||port|" form.
    public String EPSV(String arg) throws IOException {
        if (passive == null) {
            passive = new Passive();
            passive.listen();
        }
        return "229 Entering Extended Passive Mode (|||" +
                passive.getPort() +"|)";
    }

    // Needs daemon-wide read permission. The restart offset set by REST applies to this transfer
    // and is reset to 0 after a successful read.
    public String RETR(String pathItem) throws Exception{
        if(server.getAllowRead() == false){
            return "553 '" + pathItem + "': read not allowed.";
        }
        String fullPath = makePath(pathItem);
        VirtualObject po = server.produceObject(fullPath, user);
        // A non-readable object that can be listed is reported as a directory; anything else gets
        // 553.
        if( po.canRead() ) {
            Socket dataSock =
                    buildDataConnection(fullPath, getDataType(), po.size() );
            // The file's bytes go to the data socket in the current mode, starting at
            // restartOffset.
            po.read(dataSock.getOutputStream(), dataMode, restartOffset);
            restartOffset = 0;
            return "226 " + getDataType() + " transfer complete.";
        } else {
            if (po.canList() == false) {
                return "553 '" + fullPath + "': cannot read.";
            }
            return "550 '" + fullPath + "' is a directory.";
        }
    }

    // Long.valueOf rejects non-numbers, and a missing argument is reported as "501 'null': not a
    // number." A negative value is reset to 0 and refused.
    public String REST(String arg) {
        try {
            restartOffset = Long.valueOf(arg);
        } catch (NumberFormatException e) {
            return "501 '" + arg + "': not a number.";
        }
        if (restartOffset < 0) {
            restartOffset = 0;
            return "501 '" + arg + "': negative offsets not allowed.";
        } else {
            return "350 Restarting at " + restartOffset +
                    ". Send STOR or RETR to initiate transfer.";
        }
    }

    /**
     * ファイルストアに使用。
     * 成功時は転送完了のイベントを通知する。
     */
    public String STOR( String pathItem) throws Exception{
        // Resolves the name and expects the daemon to hand back a file object, which is written
        // from the data connection.
        String fullPath = makePath(pathItem);
        VirtualFile po = (VirtualFile)server.produceObject(fullPath, user);
        if( po.canWrite() ) {
            if( extAllowed( fullPath ) == false ){
                return "553 '" + fullPath + "': extension not allowed.";
            }
            // socketを作成して
            Socket dataSock = buildDataConnection(fullPath, getDataType(), -1);
            try {
                // Writing starts at restartOffset; the offset is cleared whether the write
                // succeeds or fails with FTPDException.
                po.write(dataSock.getInputStream(), dataMode, restartOffset);
                restartOffset = 0;
            } catch( FTPDException e ){
                restartOffset = 0;
                // 失敗したファイルは削除
                po.delete();
                // On FTPDException the partial file is deleted first. The message then picks the
                // reply: "file" means no storage space (453), "socket" means the data connection
                // closed (452), anything else 499. Other exceptions skip the delete and go to
                // run's mapping.
                if("file".equals(e.getMessage())){
                    return "453 " + getDataType() + " transfer incomplete, insufficient storage space.";
                }  else if("socket".equals(e.getMessage())){
                    return "452 " + getDataType() + " transfer incomplete, data connection closed.";
                } else {
                    return "499 " + getDataType() + " transfer incomplete, unknown.";
                }
            }
            // 正常完了をリスナーに通知
            server.notifyListeners(this, "xfrcomplete", po);
            // Listeners get the "xfrcomplete" event with the stored file only after a successful
            // write.
            return "226 " + getDataType() + " transfer complete.";
        } else {
            if( po.canList() ) {
                return "550 '" + fullPath + "' is a directory.";
            } else {
                return "553 '" + fullPath + "': cannot write.";
            }
        }
    }

    // Same permission checks as STOR, but -1 is passed as the offset, and there is neither a
    // delete on failure nor an "xfrcomplete" notification.
    public String APPE(String pathItem) throws Exception{
        String fullPath = makePath(pathItem);
        VirtualObject po = server.produceObject(fullPath, user);
        if( po.canWrite() == false ) {
            if( po.canList() ) {
                return "550 '" + fullPath + "' is a directory.";
            }
            return "553 '" + fullPath + "': cannot write.";
        }
        Socket dataSock = buildDataConnection(fullPath, getDataType(), -1);
        po.write(dataSock.getInputStream(), dataMode, -1);
        restartOffset = 0;

        // 送信完了
        return "226 " + getDataType() + " transfer complete.";
    }

    // Reports the object's size only for readable objects; directories and missing files get 553.
    public String SIZE(String pathItem) throws Exception{
        String fullPath = makePath(pathItem);
        VirtualObject po = server.produceObject(fullPath, user);
        if( po.canRead() ){
            return "213 " + po.size();
        } else {
            //クラアイアントのディレクトリパスが不足してる場合など
            return "553 '" + fullPath + "': cannot read.";
        }
    }

    // Works for files and directories. The modification time is shown in UTC as YYYYMMDDhhmmss.
    public String MDTM(String pathItem) throws Exception{
        String fullPath = makePath(pathItem);
        VirtualObject po = server.produceObject(fullPath, user);
        if (!po.canRead() && !po.canList()) {
            return "553 '" + fullPath + "': cannot read.";
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(new Date(po.lastModified()));
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setGroupingUsed(false);
        // Two-digit padding turns the zero-based month index 0 into "01"; grouping is off so no
        // separators appear.
        fmt.setMinimumIntegerDigits(2);
        return "213 " +
                c.get(Calendar.YEAR) + fmt.format(c.get(Calendar.MONTH) + 1) +
                fmt.format(c.get(Calendar.DAY_OF_MONTH)) +
                fmt.format(c.get(Calendar.HOUR_OF_DAY)) +
                fmt.format(c.get(Calendar.MINUTE)) +
                fmt.format(c.get(Calendar.SECOND));
    }

    // Names only, through the shared LIST helper.
    public String NLST(String pathItem) throws Exception{
        return LIST(pathItem, false);
    }

    // Detailed listing, through the shared LIST helper.
    public String LIST(String pathItem) throws Exception{
        return LIST(pathItem, true);
    }

    // The argument is ignored; the reply names the version constant.
    public String SYST(String arg) throws IOException{
        return "215 UNIX Type: L8 Version: SharpDesk-" + version ;
    }

    // Only an existing file or directory can be a rename source; renameName is then used by an
    // RNTO on the very next command.
    public String RNFR(String pathItem) throws IOException, FTPDException{
        String fullPath = makePath(pathItem);
        VirtualObject po = server.produceObject(fullPath, user);
        if (po.canRead() == false && po.canList() == false) {
            return "550 '" + fullPath + "': File not accessible.";
        }
        renameName = fullPath;
        return "350 File exists, ready for destination name.";
    }

    // The target object is produced before the source; both are resolved for the same user, and
    // the rename itself is left to the source object.
    public String RNTO(String newPathItem) throws FTPDException{
        if (renameName == null) {
            return "503 Bad sequence of commands: RNFR expected.";
        }
        String fullPath = makePath(newPathItem);
        VirtualObject to = server.produceObject(fullPath, user);
        VirtualObject po = server.produceObject(renameName, user);
        po.renameTo(to);
        return "250 RNTO command successful.";
    }

    // Refuses when anything already exists at the path, file or directory.
    public String MKD(String pathItem) throws FTPDException{
        String fullPath = makePath(pathItem);
        VirtualObject po = server.produceObject(fullPath, user);
        if (po.canRead() || po.canList()) {
            return "550 '" + fullPath + "': File already exists.";
        }
        po.mkdir();
        return "257 MKD command successful.";
    }

    // Any existing object is passed to delete, so the type of object is not checked here.
    public String DELE(String filename) throws FTPDException{
        String fullPath = makePath(filename);
        VirtualObject po = server.produceObject(fullPath, user);
        if (po.canRead() == false && po.canList() == false) {
            return "550 '" + fullPath + "': File not accessible.";
        }
        po.delete();
        return "250 DELE command successful.";
    }

    // Same steps as DELE; the removal is delegated to the object's delete.
    public String RMD(String filename) throws FTPDException{
        String fullPath = makePath(filename);
        VirtualObject po = server.produceObject(fullPath, user);
        if (po.canRead() == false && po.canList() == false) {
            return "550 '" + fullPath + "': File not accessible.";
        }
        po.delete();
        return "250 RMD command successful.";
    }

    // With no argument the full command list is returned, otherwise the help text for one command.
    public String HELP (String element) throws FTPDException{
        return HELP(element, false);
    }

    // Reached as "SITE HELP"; lists or describes SITE sub-commands only.
    public String SITE_HELP (String element) throws FTPDException{
        return HELP(element, true);
    }

    public String NOOP (String arg) {
        return "200 NOOP command successful.";
    }

    // Reached as "SITE MIME name". Directories are rejected before readability is checked;
    // newlines in the type are replaced so the reply stays one line.
    public String SITE_MIME(String pathItem) throws FTPDException{
        String fullPath = makePath(pathItem);
        VirtualObject po = server.produceObject(fullPath, user);
        // A listable object is treated as a directory.
        if (po.canList()) {
            return "550 '" + fullPath + "': is a directory.";
        }
        if (po.canRead() == false) {
            return "550 '" + fullPath + "': File not accessible.";
        }
        return "213 " + po.getMimeType().replace('\n', ' ') + ".";
    }

    private String LIST(String pathItem, boolean showDetails) throws Exception {
        // 読み込み許可していなかった場合は、メッセージを返す。
        if( server.getAllowRead() == false ){
            return "553 '" + pathItem + "': read not allowed.";
        }
        // The list target is chosen in three ways: no argument lists the current path; a pattern
        // (containing *, ?, [ or {, or starting with ~) lists the current path filtered by that
        // pattern; any other argument is resolved as a path.
        String fullPath = null;
        String choice;

        // An empty string counts the same as no argument.
        if( pathItem == null || "".equals(pathItem) ) {
            // 受信command=nullまたは""の場合はpath(履歴)
            fullPath = path;
            choice = null;
            // ワイルドカード指定がある場合はpath(履歴)で絞り込み
        } else if( pathItem.indexOf('*') >= 0 ||
                pathItem.indexOf('?') >= 0 ||
                pathItem.indexOf('[') >= 0 ||
                pathItem.startsWith("~") ||
                pathItem.indexOf('{') >= 0 ){
            // The pattern is not joined to the path; it is passed on to list as the filter.
            fullPath = path;
            choice = pathItem;
            // ワイルドカード指定がない場合
        } else {
            // 受信パスのフルパス
            fullPath = makePath(pathItem);
            choice = null;
        }
        debug();
        try {
            // Listings always use an ASCII data connection, whatever TYPE says.
            VirtualObject po = server.produceObject(fullPath, user);
            if( po.canList() ){
                Socket dataSock = buildDataConnection(fullPath, "ASCII", -1);
                // バイトストリームから文字で出力するためのprintWriter
                PrintWriter ds = new PrintWriter(new OutputStreamWriter(dataSock.getOutputStream()));
                po.list( ds, choice, showDetails );
                // Closing the writer closes the socket's output stream, which in java.net also
                // closes the data socket and ends the client's read.
                ds.close();
            } else {
                return "550 '" + fullPath + "': cannot list.";
            }
        } catch ( IOException e) {
            //コマンドのファイル・ディレクトリパスが不正な場合などは、550を返す。
            return "550 " + e.getMessage().replace('\n', ' ');
        }
        return "226 ASCII transfer complete.";
    }

    /*
     * Supported HELP case
     */
    private String HELP(String element, boolean site) {
        // ret is still "" during the first field lookup and the closing line, where it stands in
        // for the empty prefix.
        String ret = "";
        if (element != null) {
            element = element.toUpperCase();
            try {
                Field f;
                // Tries "<E>_HELP" (or "SITE_<E>_HELP") first, e.g. "HELP mkd" finds MKD_HELP.
                try {
                    f = getClass().getField(
                            (site
                                    ? "SITE_"
                                    : ret) + element + "_HELP");
                } catch (NoSuchFieldException e) {
                    // The fallback names are "HELP_<E>" or "SITE_<E>", e.g. "HELP quit" finds
                    // HELP_QUIT.
                    f = getClass().getField(
                            site ? "SITE_" + element : "HELP_" + element);
                }
                // The fields are static, so f.get(this) just reads the constant; SITE texts get
                // "SITE " in front.
                ret = site
                        ? "214 SITE " + f.get(this)
                        : "214 " + f.get(this);
            } catch (RuntimeException e){
                throw e;
            }
            catch (Exception e) {
                // A missing field or a failed read gives 502; runtime exceptions are rethrown
                // above.
                ret = "502 '" + element + "': No help available.";
            }
            return ret;
        }
        // offset counts the names on the current row; a new row starts when it returns to 0.
        int offset;
        StringBuilder buf = new StringBuilder();
        if (site) {
            buf.append("214-The following site commands are implemented:");
            offset = 0;
        } else {
            // QUIT and SITE are written by hand and fill the first two slots, because they have no
            // handler method of their own.
            buf.append("214-The following commands are implemented:" + CRLF + "   QUIT    SITE    ");
            offset = 2;
        }
        // getMethods returns only public methods in no guaranteed order, so private handlers such
        // as CWD are not listed and the order can vary.
        Method methlist[] = getClass().getMethods();
        for (int i = 0; i < methlist.length; i++) {
            Class params[] = methlist[i].getParameterTypes();
            String pname = methlist[i].getName();
            int numparms = params.length;
            // Only public one-String methods with all-uppercase names count as commands; SITE_
            // ones go to the SITE list with the prefix removed.
            if (numparms != 1 ||
                    params[0] != String.class ||
                    !pname.equals(pname.toUpperCase())) {
                continue;
            }
            if (site) {
                if (!pname.startsWith("SITE_")) {
                    continue;
                }
                pname = pname.substring(5);
            } else {
                if (pname.startsWith("SITE_")) {
                    continue;
                }
            }
            if (offset == 0) {
                buf.append(CRLF + "   ");
            }
            buf.append(pname);
            buf.append(' ');
            // Each name is padded to seven characters plus one space, and eight names fill a row.
            for (int j = pname.length(); j < 7; j ++) {
                buf.append(' ');
            }
            offset ++;
            if (offset == 8) {
                offset = 0;
            }
        }
        // The closing "214" line without a dash ends the multi-line reply.
        buf.append(CRLF + "214 Use '")
                .append(site
                        ? "SITE "
                        : ret)
                .append("HELP command' for more information.");
        return buf.toString();

    }
    /* This thread is fired when PASV mode is used. It opens a server
     * socket and waits in accept() for the client's data connection.
     */

    class Passive extends Thread {
        /**
         * Set by run after a client connects; it stays null until then.
         */
        Socket dataSocket;
        Exception error;
        ServerSocket psock;

        /**
         * Port 0 asks the system for a free port, with a backlog of 1, bound to the daemon's host
         * address.
         */
        Passive() throws IOException {
            psock = new ServerSocket(0, 1, FTPDaemon.hostIpAddress);
        }

        /**
         * Reports the port that was given to the server socket.
         */
        int getPort() throws IOException {
            return psock.getLocalPort();
        }

        InetAddress getInetAddress() throws IOException {
            return psock.getInetAddress();
        }

        /**
         * Starts run, which waits in accept.
         */
        void listen() {
            start();
        }

        /**
         * Returns once run has stored a socket or an error. While run holds the lock during
         * accept, a caller blocks on entry; if the caller got the lock first, wait() releases it
         * until notify.
         */
        synchronized Socket getConnection() throws Exception {
            while (dataSocket == null && error == null) {
                wait();
            }
            if (error != null) {
                throw error;
            }
            return dataSocket;
        }

        /**
         * Runs at most once per Passive; the whole accept happens while holding this object's
         * lock.
         */
        public synchronized void run() {
            try {
                dataSocket = psock.accept();
                // Connections whose source address differs from the control client are closed, and
                // accept is called again.
                while (dataSocket != null && !isClientAddress(dataSocket.getInetAddress())) {
                    dataSocket.close();
                    dataSocket = psock.accept();
                }
                if (dataSocket == null) {
                    throw new IOException("Internal error: no connection!");
                }
            } catch (Exception e) {
                error = e;
            } finally {
                try {
                    // The server socket is closed whatever happened, so each Passive accepts at
                    // most one data connection.
                    psock.close();
                } catch (IOException e) {
                }
            }
            // Wakes a getConnection caller waiting for the socket or the error.
            notify();
        }
    };
}
