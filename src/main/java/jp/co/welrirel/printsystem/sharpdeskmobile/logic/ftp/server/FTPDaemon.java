/*
 * Runs an FTP listening thread. startServer binds a ServerSocket, loads one admin account plus the
 * anonymous "ftp" account into a user table and starts the thread; its run loop accepts sockets
 * and starts one FTPDConnection per client. The class also offers user lookup, password checks,
 * path resolution, home substitution and fan-out of command and reply events to registered
 * FTPDListener objects, by default one SDProcListener. stopServer stops the connection threads and
 * closes the socket to end the loop. The isComplete and isRelease flags are static, so all
 * instances share them, and each startServer resets them.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class FTPDaemon extends Thread implements Serializable {
    // The directory provided when new user is created as their home.
    static String defaultHome;

    // Host IPAddress
    public static InetAddress hostIpAddress = null;

    // OSの表示言語: Display language of OS
    public static String displayLang;

    protected static Object keepAlive = new Object();

    protected static int hEvent;
    private static boolean isComplete = false;
    private static boolean isRelease = false;

    private static final long serialVersionUID = 1111012601278096836L;

    /**
     * Maps user name to FTPDUser; Hashtable methods are synchronized, and its enumeration order is
     * unspecified.
     */
    private final Hashtable users = new Hashtable();
    private boolean allowAnonymous = false;

    private transient String localname;
    private transient ServerSocket ssock;
    private transient ThreadGroup threadGroup;
    private transient String urlScheme, urlHostPort;

    final boolean debug;
    private final Random random;
    private int port;
    /**
     * Volatile so the accept loop sees a stop that another thread requests.
     */
    private volatile boolean stop;

    // Event occured when command received.
    private transient FTPDListener sdproc;
    /**
     * Copied under this object's lock before each notification, so callbacks run without holding
     * it.
     */
    private final Vector loginListeners = new Vector();

    private boolean bAllowRead;

    // Finalizer
    public void finalize() {
        // Unregisters the listener that init created.
        removeFTPDListener(sdproc);
    }

    /**
     * Only direct members of the connection group are stopped, because enumerate runs with recurse
     * false. The loop is bounded by enumerate's count, since activeCount is only an estimate. The
     * flag is set before the socket closes, so when accept fails in run the loop test ends it.
     */
    public void stopServer() {
        Thread[] connections
                = new Thread[threadGroup.activeCount()];
        int n = threadGroup.enumerate(connections, false);
        for (int ix = 0; ix < n; ix++) {
            Thread connection = connections[ix];
            if (!(connection instanceof FTPDConnection)) {
                continue;
            }
            ((FTPDConnection) connection).stopConnection();
        }
        stop = true;
        try {
            ssock.close();
        } catch (Exception e) {
        }
    }

    public void completeServer() {
        isComplete = true;
    }

    public boolean isCompleteServer() {
        return isComplete;
    }

    public void releaseServer() {
        isRelease = true;
    }

    public boolean isReleaseServer() {
        return isRelease;
    }

    // The server starting method. 
    private static FTPDaemon startServer(int port, String adminuser,
            String adminpass, String adminhome) {
        // Cleared for each new server, since every instance shares these flags.
        isComplete = false;
        isRelease = false;
        try {
            // The constructor already binds the port through init, so a port in use fails here and
            // the method returns null.
            FTPDaemon d = new FTPDaemon(port, true);

            Vector userStrings = new Vector();
            // Builds "name;pass;false;home"; homeOnly false lets the admin reach paths outside
            // home. A ';' or tab inside any value would shift the fields.
            userStrings.addElement(adminuser + ";" + adminpass + ";false;"
                    + adminhome);

            String[] sa = new String[userStrings.size()];
            userStrings.copyInto(sa);
            // setUserStrings clears the table, so it must run before setAllowAnonymous adds the
            // "ftp" account, or that account would be lost.
            d.setUserStrings(sa);
            d.setAllowAnonymous(true);

            // The server starts
            d.start();
            return d;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Stores the address and language in static fields, so every instance shares them and the next
     * call overwrites them.
     */
    public static FTPDaemon startServer(int port, String adminuser,
            String adminpass, String adminhome, InetAddress ipAddress,
            String osDisplayLang) {
        // IPAddressの取得: Obtain IPAddress of connected network
        FTPDaemon.hostIpAddress = ipAddress;

        // OSの表示言語の取得: Obtain display language of OS
        FTPDaemon.displayLang = osDisplayLang;

        return startServer(port, adminuser, adminpass, adminhome);
    }

    public synchronized boolean getAllowRead() {
        return bAllowRead;
    }

    public FTPDaemon() {
        debug = false;
        random = new Random();
        port = 21;
        bAllowRead = false;
        stop = false;
    }

    // Constructor, not used in the public interface. Use startServer.
    private FTPDaemon(int i_port, boolean i_bAllowRead) throws IOException {
        debug = false;
        random = new Random();
        port = i_port;
        bAllowRead = i_bAllowRead;
        stop = false;
        init();
    }

    public long nextRandom() {
        return random.nextLong();
    }

    // Function to mount the server.
    public void start() {
        // init returns at once when the constructor already bound the socket. A bind failure
        // becomes an unchecked IllegalStateException, and the thread is not started.
        try {
            init();
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe);
        }
        super.start();
    }

    /**
     * Does nothing while a socket is open, so the constructor, start and the run loop can all call
     * it. Binding port 0 asks the system for a free port, which is why the URL uses getPort
     * instead of the field. Each call that gets past the guard makes a new thread group and
     * registers a new SDProcListener, ignoring any error from that step.
     */
    private synchronized void init() throws IOException {
        if (ssock != null) {
            return;
        }
        try {
            ssock = new ServerSocket(port);
        } catch (IOException ioe) {
            throw ioe;
        }
        this.localname = InetAddress.getLocalHost().getHostName();
        setName("FTPDaemon@" + port);
        urlScheme = "ftp://";
        urlHostPort = InetAddress.getLocalHost().getHostAddress() + ":" + getPort();
        this.threadGroup = new ThreadGroup("FTPDConnections");
        try {
            this.addFTPDListener(sdproc = new SDProcListener(debug));
        } catch (Exception e) {
        }
    }

    public String makeURLStub(String user) {
        if ((user == null) || (user.equals("ftp")) || (user.equals("anonymous"))) {
            return urlScheme + urlHostPort;
        } else {
            return urlScheme + user.replace(' ', '+') + "@" + urlHostPort;
        }
    }

    FTPDUser getUserByName(String username) {
        return (FTPDUser) users.get(username);
    }

    private void addUser(FTPDUser user) {
        users.put(user.getName(), user);
    }

    public void addUser(String id, String password, String home) {
        users.put(id, new FTPDUser(id, password, home, false));
    }

    private void removeUser(String username) {
        users.remove(username);
    }

    public String getServerName() {
        // Port 21 is the FTP default, so it is left out of the name.
        if (port == 21) {
            return localname;
        } else {
            return localname + ":" + port;
        }
    }

    private synchronized int getPort() {
        // Once listening, returns the bound port, which differs from the field when 0 was
        // requested.
        return (ssock == null) ? port : ssock.getLocalPort();
    }

    /**
     * Closing the socket makes the blocked accept in run fail. The loop then finds ssock null and
     * calls init, which binds the new port.
     */
    public synchronized void setPort(int p) {
        if (ssock != null) {
            try {
                ssock.close();
            } catch (Exception e) {
            }
        }
        ssock = null;
        port = p;
    }

    public synchronized void setAllowRead(boolean i_bAllowRead) {
        bAllowRead = i_bAllowRead;
    }

    /**
     * Returns the fixed value true; nothing is read.
     */
    public static boolean getAllowReadFromRegistry() {
        boolean bAllowRead = true;

        return bAllowRead;
    }

    /**
     * Returns 21 on every call.
     */
    public static int getPortFromRegistry() {
        int port = 21;
        return port;
    }

    /**
     * Assigns and returns true on every call.
     */
    public static boolean isOnlyInstance() {
        boolean onlyInstance = false;

        return onlyInstance = true;
    }

    public ThreadGroup getFTPThreadGroup() {
        return threadGroup;
    }

    private FTPDConnection createConnection(Socket ss) throws IOException {
        return new FTPDConnection(this, ss);
    }

    // Socket event loop
    public void run() {
        while (stop == false) {
            // Every exception is ignored and the loop retries, including the one accept throws
            // when stopServer or setPort closes the socket, so only the stop flag ends the loop.
            try {
                ServerSocket ss;
                // The socket is read under the lock so setPort cannot null it between the check
                // and the copy. accept runs outside the lock, so setPort and stopServer can still
                // take it.
                synchronized (this) {
                    if (ssock == null) {
                        init();
                    }
                    ss = ssock;
                }
                Socket s = ss.accept();
                // A socket accepted while stopping is not handed to a new connection.
                if (stop == false) {
                    createConnection(s).start();
                }
            } catch (Exception e) {
            }
        }
        try {
            if (ssock != null) {
                ssock.close();
            }
        } catch (IOException ioe) {
        }
        ssock = null;
    }

    public void notifyListeners(FTPDConnection con, String event) {
        // The size check outside the lock only avoids building an unneeded event. The snapshot
        // taken under the lock is what gets called, so listeners added or removed during delivery
        // do not affect this round.
        if (loginListeners.size() > 0) {
            FTPDEvent fe = new FTPDEvent(con, event);
            FTPDListener[] listeners;
            int sz;
            synchronized (this) {
                sz = loginListeners.size();
                listeners = new FTPDListener[sz];
                loginListeners.copyInto(listeners);
            }
            for (int i = 0; i < sz; i++) {
                listeners[i].stateChanged(fe);
            }
        }
    }

    /**
     * Same as the two-argument form, except that the event also carries the VirtualObject.
     */
    public void notifyListeners(FTPDConnection con, String event, VirtualObject vo) {
        if (loginListeners.size() > 0) {
            FTPDEvent fe = new FTPDEvent(con, event, vo);
            FTPDListener[] listeners;
            int sz;
            synchronized (this) {
                sz = loginListeners.size();
                listeners = new FTPDListener[sz];
                loginListeners.copyInto(listeners);
            }
            for (int i = 0; i < sz; i++) {
                listeners[i].stateChanged(fe);
            }
        }
    }

    /**
     * Delivers through serverReply instead of stateChanged.
     */
    public void notifyListenersReply(FTPDConnection con, String event) {
        if (loginListeners.size() > 0) {
            FTPDEvent fe = new FTPDEvent(con, event);
            FTPDListener[] listeners;
            int sz;
            synchronized (this) {
                sz = loginListeners.size();
                listeners = new FTPDListener[sz];
                loginListeners.copyInto(listeners);
            }
            for (int i = 0; i < sz; i++) {
                listeners[i].serverReply(fe);
            }
        }
    }

    /**
     * The user must exist: an unknown name gives a null lookup, and the call fails with
     * NullPointerException.
     */
    public VirtualObject produceObject(String path, String username) throws FTPDException {
        FTPDUser u = getUserByName(username);
        return u.produceObject(path, this);
    }

    public synchronized boolean getAllowAnonymous() {
        return allowAnonymous;
    }

    /**
     * Enabling adds an "ftp"/"ftp" account limited to defaultHome unless an "ftp" account is
     * already registered. Disabling removes any "ftp" account, including one loaded from user
     * strings.
     */
    private synchronized void setAllowAnonymous(boolean v) {
        allowAnonymous = v;
        if (v) {
            if (getUserByName("ftp") != null) {
                return;
            }
            FTPDUser user = new FTPDUser("ftp", "ftp", defaultHome, true);
            user.setPrefix("");
            addUser(user);
        } else {
            removeUser("ftp");
        }
    }

    /**
     * For "ftp" with anonymous access on, the typed password is ignored and "ftp" is checked in
     * its place; other users go through verifyPassword. Returns the home directory, or null for an
     * unknown user or a wrong password.
     */
    public synchronized String userHome(String user, String pass, String addr) {
        FTPDUser u = getUserByName(user);
        if (u == null) {
            return null;
        } else if (allowAnonymous && user.equals("ftp")) {
            return u.verifyPassword("ftp", "");
        } else {
            return u.verifyPassword(pass, addr);
        }
    }

    /**
     * Each entry reads name;password;homeOnly;home;prefix, in the Hashtable's unspecified order.
     */
    public synchronized String[] getUserStrings() {
        Vector v = new Vector();
        Enumeration en = users.elements();
        while (en.hasMoreElements()) {
            FTPDUser user = (FTPDUser) en.nextElement();
            v.addElement(user.getName() + ";" + user.getPassword()
                    + ";" + user.getHomeOnlyAccess()
                    + ";"
                    + user.getHome()
                    + ";"
                    + user.getPrefix()
            );
        }
        String[] sa = new String[v.size()];
        v.copyInto(sa);
        return sa;
    }

    /**
     * Tokens include the delimiters, so a field consisting of just ';' means empty, and after each
     * non-empty value the next token (its delimiter) is consumed. For "admin;secret;false;/root",
     * fetching the delimiter after the home throws NoSuchElementException, and the catch adds the
     * user with the prefix still "".
     */
    private synchronized void setUserStrings(String[] sa) {
        users.clear();
        for (int ix = 0; ix < sa.length; ix++) {
            String s = sa[ix];
            FTPDUser u = new FTPDUser();
            try {
                StringTokenizer stRead = new StringTokenizer(s, "\t;", true);
                if (stRead.hasMoreTokens()) {
                    u.name = stRead.nextToken();
                    if (isDelimiter(u.name)) {
                        u.name = "";
                    } else {
                        stRead.nextToken();
                    }
                } else {
                    u.name = "ftp"; // default usernames
                }
                if (stRead.hasMoreTokens()) {
                    u.password = stRead.nextToken();
                    if (isDelimiter(u.password)) {
                        u.password = "";
                    } else {
                        stRead.nextToken();
                    }
                } else {
                    u.password = "ftp"; // default password
                }
                if (stRead.hasMoreTokens()) {
                    String tmpHomeOnly = stRead.nextToken();
                    if (isDelimiter(tmpHomeOnly)) {
                        // An empty flag means home-only; otherwise any value starting with 'T' or
                        // 't' turns it on.
                        u.homeOnly = true;
                    } else {
                        u.homeOnly = tmpHomeOnly.toUpperCase().startsWith("T");
                        stRead.nextToken();
                    }
                } else {
                    u.homeOnly = true; // default value
                }
                if (stRead.hasMoreTokens()) {
                    u.home = stRead.nextToken();
                    if (isDelimiter(u.home)) {
                        u.home = defaultHome;
                    } else {
                        stRead.nextToken();
                    }
                } else {
                    // Reached only when a ';' follows the flag with nothing after it. "a;b;true"
                    // with no delimiter throws at the flag's delimiter and keeps defaultHome from
                    // the constructor.
                    u.home = "/"; // default home directory
                }
                if (stRead.hasMoreTokens()) {
                    u.prefix = stRead.nextToken();
                    if (isDelimiter(u.prefix)) {
                        u.prefix = "";
                    }
                }
                addUser(u);
            } catch (NoSuchElementException nsee) {
                addUser(u);
            }
        }
    }

    /**
     * Only ';' counts as an empty-field marker; a tab token does not.
     */
    private boolean isDelimiter(String s) {
        return (s.length() == 1) && (s.charAt(0) == ';');
    }

    private synchronized void addFTPDListener(FTPDListener ll) {
        loginListeners.addElement(ll);
    }

    private synchronized void removeFTPDListener(FTPDListener ll) {
        loginListeners.removeElement(ll);
    }

    /**
     * "~bob/docs" becomes bob's home plus "/docs", and "~" or "~/x" uses the current user. Paths
     * without a leading '~', or naming an unknown user, come back unchanged; p is never 0, since
     * index 0 holds '~'.
     */
    public String homeSubstitution(String path, String user) {
        if (!path.startsWith("~")) {
            return path;
        }
        int p = path.indexOf("/");
        String u = (p > 0)
                ? path.substring(1, p) : path.substring(1);
        if (u.length() == 0) {
            u = user;
        }
        FTPDUser fu = getUserByName(u);
        if (fu == null) {
            return path;
        }
        return fu.getHome() + ((p > 0) ? path.substring(p) : "");
    }

    public String getUserHome(String username) {
        FTPDUser fu = getUserByName(username);
        return (fu != null) ? fu.getHome() : null;
    }

    private static class KeepAliveThread extends Thread {

        public void run() {
        }
    }

    /**
     * Casts the listener that init registered.
     */
    public SDProcListener getListner() {
        return (SDProcListener) sdproc;
    }
}
