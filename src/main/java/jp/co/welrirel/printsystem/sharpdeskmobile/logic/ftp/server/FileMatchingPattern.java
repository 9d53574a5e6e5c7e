/*
 * Builds one FileMatchingFilter per '/'-separated segment of a path pattern. It then walks the
 * directory tree depth-first, filtering each level with the next segment and collecting '/'-joined
 * paths of the entries that match the last one. A leading '/' or drive letter starts the walk at
 * that root instead of the given directory. expand separately turns brace alternatives into plain
 * patterns, and each can be built into its own instance.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.io.File;
import java.util.Vector;

class FileMatchingPattern {

    private String absolute;
    private final FileMatchingFilter[] patt;

    public FileMatchingPattern(String p) {
        Vector z = new Vector();
        if (p.startsWith("/")) {
            this.absolute = java.io.File.separator;
        } else if (p.length() >= 2 && p.charAt(1) == ':') {
            this.absolute = p.substring(0, 2) + java.io.File.separator;
            p = p.substring(2);
        }
        // Skips the leading '/', so the first segment is not empty.
        int s = absolute != null ? 1 : 0;
        int i;
        do {
            i = p.indexOf("/", s);
            int e = i >= 0 ? i : p.length();
            z.addElement(new FileMatchingFilter(p.substring(s, e)));
            s = i + 1;
        } while (i >= 0);
        patt = new FileMatchingFilter[z.size()];
        z.copyInto(patt);
    }

    public void list(File dir, Vector matches) {
        if (absolute != null) {
            // Absolute results start with the root, with separators written as '/'.
            list(new File(absolute), 0, matches, absolute.replace(File.separatorChar, '/'));
        } else {
            list(dir, 0, matches, "");
        }
    }

    private void list(File dir, int px, Vector matches, String pre) {
        String[] list = dir.list(patt[px]);
        // When listing fails, the segment is tried as a literal name and kept only if that file
        // exists under dir.
        if (list == null) {
            String f = new String(patt[px].patt);
            if (!new File(dir, f).exists()) {
                return;
            }
            list = new String[]{f};
        }
        px++;
        if (px == patt.length) {
            for (int i = 0, l = list.length; i < l; i++) {
                matches.addElement(pre + list[i]);
            }
        } else {
            for (int i = 0, l = list.length; i < l; i++) {
                String f = list[i];
                list(new File(dir, f), px, matches, pre + f + "/");
            }
        }
    }

    // Expands "{a,b}" alternatives into separate patterns.
    public static String[] expand(String p) {
        if (p.indexOf('{') < 0) {
            return new String[]{p};
        }
        Vector v = new Vector();
        expandAcc(p, v);
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /**
     * Splits the first brace group at depth-zero commas, copying nested groups whole. It then
     * joins each alternative with the text before and after the group and recurses while braces
     * remain, so "f{a,b{1,2}}.txt" gives "fa.txt", "fb1.txt" and "fb2.txt".
     */
    private static void expandAcc(String p, Vector v) {
        int i = p.indexOf('{');
        char[] pa = p.toCharArray();
        String pre = new String(pa, 0, i);
        Vector specs = new Vector();
        int sb = ++i, d = 0, px = i;
        while (px < pa.length && d >= 0) {
            if (d > 0) {
                if (pa[px] == '}') {
                    d--;
                }
                px++;
                continue;
            }
            switch (pa[px++]) {
                case ',':
                    specs.addElement(new String(pa, sb, px - sb - 1));
                    sb = px;
                    break;
                case '}':
                    d--;
                    specs.addElement(new String(pa, sb, px - sb - 1));
                    break;
                case '{':
                    d++;
                    break;
            }
        }
        String post = new String(pa, px, pa.length - px);
        for (int x = 0; x < specs.size(); x++) {
            String np = pre + specs.elementAt(x) + post;
            if (np.indexOf('{') >= 0) {
                expandAcc(np, v);
            } else {
                v.addElement(np);
            }
        }
    }
}
