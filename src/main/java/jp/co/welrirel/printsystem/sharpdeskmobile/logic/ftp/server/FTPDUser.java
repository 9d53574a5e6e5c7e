/*
 * Holds one account and answers password, path and access checks for it. produceObject normalizes
 * a requested path and puts the prefix in front before wrapping it in a VirtualFile.
 * verifyWriteAccess compares full paths with prefix plus home, so both sides carry the same
 * prefix. The fields are package-visible because FTPDaemon sets them directly while parsing user
 * strings.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

class FTPDUser implements Serializable {

    String name, password;
    String home;
    boolean homeOnly;
    String prefix = "";

    public FTPDUser() {
        this.name = "ftp";
        this.password = "ftp";
        this.home = FTPDaemon.defaultHome;
        this.homeOnly = true;
    }

    public FTPDUser(String name, String password, String home, boolean homeOnly) {
        this.name = name;
        this.password = password;
        this.home = home;
        this.homeOnly = homeOnly;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public final String getName() {
        return name;
    }

    public String getHome() {
        return home;
    }

    /**
     * Accepts the stored password exactly as typed, or with one leading '-' in front of it, and
     * returns home or null; typed must not be null, and ipadr is not consulted.
     */
    public String verifyPassword(String typed, String ipadr) {
        if (password.equals(typed)) {
            return home;
        } else if (typed.startsWith("-") && password.equals(typed.substring(1))) {
            return home;
        } else {
            return null;
        }
    }

    public VirtualObject produceObject(String path, FTPDaemon server) throws FTPDException {
        // Any path starting with "/.." is refused before normalizing.
        if (path.startsWith("/..")) {
            throw new FTPDException("Invalid access: " + path);
        }
        return new VirtualFile(prefix + normalizePath(path), this, false, server);
    }

    /**
     * Collapses "." and ".." segments and returns the input unchanged when neither occurs:
     * "/a/./b/../c/" gives "/a/c/", "/a/.." gives "/", relative "../x" keeps its "..", and
     * climbing above an absolute root throws.
     */
    private static String normalizePath(String path) throws FTPDException {
        boolean absolute = path.startsWith("/");
        boolean trailing = path.length() > 1 && path.endsWith("/");
        Vector parts = new Vector();
        boolean changed = false;
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            String seg = st.nextToken();
            if (seg.equals(".")) {
                changed = true;
            } else if (seg.equals("..")) {
                if (!parts.isEmpty() && !"..".equals(parts.lastElement())) {
                    parts.removeElementAt(parts.size() - 1);
                } else if (absolute) {
                    throw new FTPDException("Invalid access: " + path);
                } else {
                    parts.addElement(seg);
                }
                changed = true;
            } else {
                parts.addElement(seg);
            }
        }
        if (!changed) {
            return path;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            if (absolute || i > 0) {
                sb.append('/');
            }
            sb.append((String) parts.elementAt(i));
        }
        if (sb.length() == 0) {
            return absolute ? "/" : ".";
        }
        if (trailing) {
            sb.append('/');
        }
        return sb.toString();
    }

    public boolean verifyReadAccess(String target) {
        return verifyWriteAccess(target);
    }

    /**
     * The "/" test keeps sibling names out: with base "/data", "/data/x" passes and "/database"
     * fails, while a base that already ends in "/" gets a plain prefix test; read access uses the
     * same rule.
     */
    public boolean verifyWriteAccess(String target) {
        if (homeOnly) {
            String base = prefix + home;
            if (target.equals(base) || base.endsWith("/")) {
                return target.startsWith(base);
            }
            return target.startsWith(base + "/");
        } else {
            return true;
        }
    }

    String getPassword() {
        return password;
    }
    boolean getHomeOnlyAccess() {
        return homeOnly;
    }


}
