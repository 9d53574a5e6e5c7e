package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A special class instances of which denote a particular
 * "path" in the virtual file system. Typically such a path should
 * name an existing file, but one could also define paths that are
 * only valid for reading or only valid for writing.
 * <br><br>
 * In general - albeit an intuitive fact, this class is mainly the
 * superclass that acts as the return type for methods that return
 * objects which can be used like file descriptors for reading and
 * writing to the local file system. From the FTP Cammands view most
 * methods also must fail more or less gracefully.
 * <br><br>
 * The VirtualFileSystem provides a method for traversing paths and
 * obtaining an appropriate subtype of VirtualObject instances. Note
 * that the returned value will probably sligthly depend
 * upon the connected user.
 */
public class VirtualObject {
	
	// Constructor
	VirtualObject(){
	}

/**
 * Predicate tells if <code>canRead</code> and <code>list</code>
 * will succeed (and return something "useful"...).
 */
public boolean canList(){
    // The base class returns false, so each subclass must enable listing itself.
    return false;
}

/**
 * Predicate tells if <code>canRead</code> and <code>read</code>
 * will succeed (and return something "useful"...).
 */
public boolean canRead(){
    // Reading is off by default; subclasses that can serve data override this.
    return false;
}

/**
 * Predicate tells if <code>canWrite</code> and <code>write</code>
 * will succeed (and act as expected.)
 */
public boolean canWrite(){
    // Writing is off by default; subclasses that accept uploads override this.
    return false;
}

/**
 * Tells this object to write any information about itself
 * as character data to the provided output stream.
 * @param  output  Lines of List output are appended to the
 *       character stream provided as the argument
 * @param  filter  the optional wildcard filter as supplied
 *       by the corresponding LIST command
 * @param  verbose  the flag which is only true for verbose
 *       LIST
 * @throws  FTPDException  in case of any error (when writing or
 *       called for an object which doesn't
 *       support this method)
 */
public void list(PrintWriter output, String filter, boolean verbose)
throws FTPDException {
    // Without an override, LIST on this object always fails.
    throw new FTPDException("list: not implemented");
}

/**
 * Return a reader for character data introductory to this object.
 * @return A read connected to the virtual file denoted by this
 *         object, <code>null</code> if none exists.
 */
public Reader getAnnotationReader() {
    return null;
}

/**
 * Give read access to this virtual file via the
 * OutputStream abstraction which has been defined
 * above. Depending on this position inside a
 * path the method may or may not be defined.
 * @param output  A stream to write this file to
 * @param transType
 *      The type of transmission (binary or ascii mode)
 * @param rOffset
 *      The offset inside the file where reading shall
 *      be started.
 * @throws  IOException  consequently
 * @throws  FTPDException  in case of any error (when reading or
 *       called for an object which doesn't
 *       support this method)
 */
public void read(OutputStream output, int transType, long rOffset)
throws IOException, FTPDException {
}

/**
 * @return the size of this virtual file (or 
 *         a reasonable approximation)
 * @throws  FTPDException  in case of any error (or unsupported)
 */
public long size() throws FTPDException {
    // Objects with no real content report a size of 0.
    return 0;
}

/**
 * @return the last modification time of this
 *         object virtual file.
 */
public long lastModified() throws FTPDException {
    // Without a real file, the current time is reported, so such objects always look freshly
    // modified.
    return System.currentTimeMillis();
}

/**
 * Uses an internal file name table in order to make a
 * guess about the MIME type. Note that the returned MIME
 * type has nothing to do with whether the file is <i>really</i>
 * of this kind or not (no checks of any kind are involved).
 * Additionally the concrete implementation of the
 * method in the superclass VirtualObject returns "unknown/unknown".
 */
public String getMimeType(){
    // Subclasses backed by a file name use the static getMimeType(String) instead.
    return "unknown/unknown";
}

/**
 * Write the information providing a stream to the file
 * with it's actual name specified. Depending on the
 * real location inside the path hierarchy/name space the
 * method may not be defined and therefore operate in some
 * pre-defined way. Note that in the case of the represented
 * file failing to exist it is also valid to create a new
 * one. Note however that this depends on the permissions in
 * the file system.
 */
public void write(InputStream input, int transType, long rOffset)
throws IOException, FTPDException {
}

/**
 * Make a new directory with the name provided by the path.
 * Depending on the real location inside the path hierarchy/
 * name space the method may not be defined and therefore
 * operate in some pre-defined way. Note that the operation
 * is valid only if there doesn't if there is no file with
 * the same name. Note however that this depends on the
 * permissions in the file system.
 * @throws  FTPDException  if the intended operation fails or
 *       is not permitted
 */
public void mkdir() throws FTPDException {
    throw new FTPDException(getClass().getName()+": mkdir not implemented");
}

/**
 * Delete the real file associated with this path.
 * Operation is always guarded by file system permissions.
 * @throws  FTPDException  if the real operation fails on one
 *       of several possible reasons, for example
 *       if the path is read-only or denotes another
 *       virtual file system which doesn't support writing
 *       at all (but only read access). Note that the
 *       same effect can be achieved by unmounting
 *       this path.
 */
public void delete() throws FTPDException {
    throw new FTPDException(getClass().getName() + ": delete not implemented");
}

/**
 * Change the name of this file. Operation is always guarded by
 * file system permissions.
 * @param  to  a <code>VirtualObject</code> denoting the target file
 * @throws  FTPDException  if the real operation fails on one
 *       of several possible reasons, for example
 *       if the path is read-only or denotes another
 *       virtual file system which doesn't support writing
 *       at all (but only read access). Note that the
 *       same effect can be achieved by unmounting
 *       this path.
 */
public void renameTo(VirtualObject to) throws FTPDException {
    throw new FTPDException(getClass().getName()+ ": rename not implemented");
}

// private stuff

private static final String[] uniformMonth = {
    "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
    "Aug", "Sep", "Oct", "Nov", "Dec"};

/**
 * Builds one "ls -l" style line. Example: a file of 1234 bytes, owner "generic" and permission
 * "rw-" gives "-rw-rw-rw-  1 " + 13 spaces + "generic " + 10 spaces + "1234 " + time + " " + name.
 */
static String formatLsString( boolean directory, String permission,
                                    String owner, Object timeStamp,
                                      long size, String name) 
{
    // One builder is reused for the owner, size and final line, and is emptied between uses.
    StringBuilder builder = new StringBuilder(16);
    if (owner == null) {
        owner = "unknown";
    }

    // align owner name
    for (int i = 0, stop = 20 - owner.length();
         i < stop; ++i)
    {
        builder.append(' ');
    }
    builder.append(owner);
    String ownerName = builder.toString();
    builder.delete(0, builder.length());

    // align size
    String sizeField = Long.toString(size);
    // The size is right-aligned in 14 columns; for example, 1234 gets 10 leading spaces.
    for (int i = 0, stop = 14 - sizeField.length();
         i < stop; ++i)
    {
        builder.append(' ');
    }
    builder.append(sizeField);
    sizeField = builder.toString();
    builder.delete(0, builder.length());

    Calendar calendar = Calendar.getInstance();
    // Grouping is off and at least two digits are kept, so day 5 prints as "05" and minute 7 as
    // "07".
    NumberFormat f=NumberFormat.getInstance();
    f.setGroupingUsed(false);
    f.setMinimumIntegerDigits(2);

    // convert the timestamp to a date object if it is none yet
    if (!(timeStamp instanceof Date)) {
        if (timeStamp instanceof Long) {
            timeStamp = new Date(((Long)timeStamp).longValue());
        } else {
            timeStamp = new Date();
        }
    }

    String timeString;
    Date stamp = (Date)timeStamp;
    calendar.setTime(stamp);
    long diff = System.currentTimeMillis() - stamp.getTime();
    // 330 days is 28,512,000,000 ms, more than an int can hold, so the long literal must come
    // first. Future timestamps give a negative diff and show the time form.
    if (diff > 1000l * 60 * 60 * 24 * 330) {
        // day + year
        timeString = uniformMonth[calendar.get(Calendar.MONTH)]
                +" "+ f.format(calendar.get(Calendar.DAY_OF_MONTH))
                +"  "+ calendar.get(Calendar.YEAR);

    } else {
        timeString = uniformMonth[calendar.get(Calendar.MONTH)]
                +" "+ f.format(calendar.get(Calendar.DAY_OF_MONTH))
                +" "+ f.format(calendar.get(Calendar.HOUR_OF_DAY))
                +":"+ f.format(calendar.get(Calendar.MINUTE));
    }

    builder.append(directory ? "d" : "-");
    builder.append(permission);
    // The same three-character permission is used for user, group and other.
    builder.append(permission);
    builder.append(permission);
    builder.append("  ");
    // The link count is fixed: 3 for directories and 1 for files.
    builder.append(directory ? "3 " : "1 ");
    builder.append(ownerName);
    builder.append(" ");
    builder.append(sizeField);
    builder.append(" ");
    builder.append(timeString);
    builder.append(" ");
    builder.append(name);
    return builder.toString();

}

static String getMimeType(String fileName) {

    // Lowercasing makes the extension match case-insensitive; checks run in order, and the first
    // match wins.
    fileName = fileName.toLowerCase();

    if (fileName.endsWith(".ps")) {
        return "application/postscript";
    } else if (fileName.endsWith(".pcl")) {
        return "application/x-pcl";
    } else if (fileName.endsWith(".tif")
                || fileName.endsWith(".tiff")
                || fileName.endsWith(".etx")) {
        return "image/tiff";
    } else if (fileName.endsWith(".gif")) {
        return "image/gif";
    } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
        return "image/jpeg";
    } else if (fileName.endsWith(".htm") || fileName.endsWith(".html")) {
        return "text/html";
    } else if (fileName.endsWith(".txt")
               || fileName.indexOf('.') < 0)
    {
        return "text/plain";
    }
    // Any other extension falls back to a generic binary type.
    return "application/octet-stream";
}
}
