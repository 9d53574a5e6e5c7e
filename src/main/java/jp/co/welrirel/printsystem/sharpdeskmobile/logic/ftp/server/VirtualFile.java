/*
 * Backs one FTP path with a local file or directory and serves listings, downloads and uploads
 * over streams handed in by the caller. The constructor keeps the slash-separated path for the
 * user's access checks and builds a platform File from it. The can* predicates combine file-system
 * state with those checks, and list, read and write then do the transfer. Listings come either
 * from the directory's own names or from filter patterns after home substitution, and verbose
 * lines are formatted by formatLsString. read and write honor a restart offset, and an ASCII
 * download from the start inserts CR before each lone LF.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.Date;
import java.util.Vector;

/**
* An instance of this class is a virtual path which corresponds
* to a real file which resides in the local file system.
*/
public class VirtualFile extends VirtualObject {
   private final boolean readOnly;
   private final File file;
   /**
    * Slash-separated form exactly as given; access checks use this string, while file holds the
    * platform form.
    */
   private final String path;
   private final FTPDUser user;
   private final FTPDaemon server;

   VirtualFile(String path, FTPDUser user, boolean readOnly, FTPDaemon srv) {
       this.path = path;
       // On a system whose separator is '\\', "/data/a.txt" becomes "\\data\\a.txt"; where the
       // separator is '/', the path is unchanged.
       this.file = new File(path.replace('/', File.separatorChar));
       this.readOnly = readOnly;
       this.user = user;
       this.server = srv;
   }

   @Override
public boolean canList() {
       // Needs a real directory and read access for the unconverted path, so a plain file is never
       // listable.
       return this.file.isDirectory() && this.user.verifyReadAccess(this.path);
   }
   
   @Override
public void list(PrintWriter output, String filter, boolean verbose)
       throws FTPDException
   {
       String[] listing;
       if (filter == null) {
           // File.list returns null when this is not a directory or cannot be read; that case is
           // handled below.
           listing = this.file.list();
       } else {
           Vector accu = new Vector();
           String[] expandedFilters = FileMatchingPattern.expand(filter);
           for (int i = 0; i < expandedFilters.length; i++) {
               // Each expanded pattern gets home substitution with the user's name before
               // matching, and every pattern's matches go into the same vector in pattern order.
               String exp = this.server.homeSubstitution(expandedFilters[i],
                                                         this.user.getName());
               FileMatchingPattern pattern= new FileMatchingPattern(exp);
                pattern.list(this.file, accu);
           }
           listing = new String[accu.size()];
           accu.copyInto(listing);
       }

       // With no names nothing is written, not even a flush.
       if (listing == null)
           return;

       for (int i = 0, stop = listing.length; i < stop; i++) {
           if (verbose) {
               String name = listing[i];
               File entry;
               // Pattern matches may be absolute; a leading slash or a drive form such as "C:x" is
               // opened as is, and anything else is resolved inside this directory.
               if (name.startsWith("/") || name.length()>=2 && name.charAt(1)==':') {
                   // name is absolute already
                   entry = new File(name.replace('/', File.separatorChar));
               } else {
                   entry = new File(this.file, name.replace('/', File.separatorChar));
               }

               // Builds three characters: readable and writable gives "rw-", readable only gives
               // "r--". formatLsString repeats them, so a plain file shows "-rw-rw-rw-".
               String permission = entry.canRead() ? "r" : "-";
               permission = entry.canWrite()
                            ? permission.concat("w-")
                            : permission.concat("--");

               String lsString = formatLsString(entry.isDirectory(),
                                                permission,
                                                "generic",
                                                new Date(entry.lastModified()),
                                                entry.length(),
                                                name);
               // Every line ends in CRLF in both modes.
               output.write(lsString);
               output.write("\r\n");
           } else {
               output.write(listing[i]);
           output.write("\r\n");
           }
       }

       output.flush();
   }

   @Override
public boolean canRead() {
       // Directories are excluded, so a directory is listed through list and never streamed
       // through read.
       return !this.file.isDirectory() && this.file.canRead() && 
              this.user.verifyReadAccess(this.path);
   }

   @Override
public void read(OutputStream output, int transferType, long rOffset)
   throws IOException, FTPDException
   {
       byte[] buf = new byte[8192];

       // Any nonzero offset takes this restart path, which copies raw bytes from that position
       // whatever transferType is.
       if (rOffset != 0) {
           RandomAccessFile input = new RandomAccessFile(this.file, "r");
           try {
           input.seek(rOffset);

           for (int actual = 0; (actual = input.read(buf)) > 0; ) {
               output.write(buf, 0, actual);
           }
           output.flush();
           } finally {
           input.close();
           }

           return;
       }

       FileInputStream input = new FileInputStream(this.file);
       try {
       if (transferType == 0) {
           // for ASCII insert a '\r' before any single '\n' which is
           // preceded by something else than '\r'
           boolean lastWasCR = false;
           // The buffer gathers the many small writes below, and the final flush pushes them out;
           // the wrapper is never closed, so the caller's stream stays open.
           output = new BufferedOutputStream(output);
           for (int actual = 0; (actual = input.read(buf)) > 0; ) {
               int offset = 0;
               for (int i=0; i < actual; i++) {
                   byte c = buf[i];
                   // Trace for "a\nb": "a" is written, offset moves to the '\n', '\r' is written,
                   // and the rest "\nb" goes out after the loop, giving "a\r\nb".
                   if (c == '\n' && !lastWasCR) {
                       // found a single '\n': flush buffer and add '\r'
                       output.write(buf, offset, i - offset);
                       offset = i;
                       output.write('\r');
                   }
                   // Carried across reads, so a '\r' at the end of one chunk still suppresses the
                   // insert for a '\n' that starts the next one.
                   lastWasCR = (c == '\r');
               }
               // flush the buffer
               if (offset < actual) {
                   output.write(buf, offset, actual - offset);
               }
           }
       } else {
           for (int actual = 0; (actual = input.read(buf)) > 0; ) {
               output.write(buf, 0, actual);
           }
       }
       output.flush();
       } finally {
       input.close();
       }
   }

   @Override
public boolean canWrite() {
       // A file that does not exist yet passes, so that an upload can create it.
       return !this.readOnly
              && (!this.file.exists() || this.file.canWrite())
          && this.user.verifyWriteAccess(this.path);
   }

   // TODO: implement Type A
   @Override
public void write(InputStream input, int transferType, long rOffset)
   throws IOException, FTPDException
   {
       byte[] buf = new byte[8192];
       // A negative offset appends, zero creates or truncates, and a positive offset overwrites
       // from that position.
       boolean append = rOffset < 0L;

       if (rOffset <= 0) {
           FileOutputStream output = null;

           try {
               output = new FileOutputStream(this.file.getAbsolutePath(), append);
               for (int actual = 0; (actual = input.read(buf)) > 0; ) {
                   try {
                       output.write(buf, 0, actual);
                   } catch (IOException ex) {
                       output.close();
                       System.err.println("exception: " + ex);
                       // Failures writing the file are reported as "file", while failures opening
                       // it or reading the input end in the outer handler as "socket".
                       throw new FTPDException("file");
                   }
               }
               output.close();
           } catch (IOException ex) {
               if (output != null)
                   output.close();
               System.err.println("exception: " + ex);
               throw new FTPDException("socket");
           }
           return;
       }

       RandomAccessFile output = null;

       try {
           output = new RandomAccessFile(this.file, "rw");
               // Opening a RandomAccessFile in "rw" mode does not truncate, so bytes beyond the
               // uploaded range keep their old content.
               output.seek(rOffset);

           for (int actual = 0; (actual = input.read(buf)) > 0; ) {
               try {
                   output.write(buf, 0, actual);
               } catch (IOException ex) {
                   output.close();
                   System.err.println("exception: " + ex);
                   throw new FTPDException("file");
               }
           }
           output.close();
       } catch (IOException ex) {
           if (output != null)
               output.close();
           System.err.println("exception: " + ex);
           throw new FTPDException("socket");
       }
   }

   @Override
public Reader getAnnotationReader() {
       // The annotation is a ".annot" file inside this directory. The reader is returned open for
       // the caller to close, and any failure to open it yields null.
       File annotFile = new File(this.file, ".annot");
       if (annotFile.canRead()) {
           try {
               return new FileReader(annotFile);
           } catch (Exception ex)
           {}
       }

       return null;
   }

   @Override
public long size() throws FTPDException {
       return this.file.length();
   }

   @Override
public long lastModified() throws FTPDException {
       return this.file.lastModified();
   }

   @Override
public String getMimeType() {
       return VirtualObject.getMimeType(this.file.getName());
   }

   @Override
public void mkdir() throws FTPDException {
       // File.mkdir returns false when the entry already exists or its parent is missing, and both
       // cases become this exception.
       if (!this.file.mkdir())
           throw new FTPDException("'" + this.file.getName()
                                   + "': cannot create.");
   }

   @Override
public void delete() throws FTPDException {
       if (!this.file.delete())
           throw new FTPDException("'" + this.file.getName()
                                   + "': cannot delete.");
   }

   @Override
public void renameTo(VirtualObject target) throws FTPDException {
       if (target instanceof VirtualFile) {
           // Only another VirtualFile can be a target, since the rename needs its underlying File.
           if (!this.file.renameTo(((VirtualFile)target).file))
               throw new FTPDException("'" + this.file.getName()
                                       + "': cannot rename.");
       } else {
           throw new FTPDException("Cannot rename File to "
                                   + target.getClass().getName() + ".");
       }
   }


    public String getFilePath(){
        return this.file.getAbsolutePath();
    }
}
