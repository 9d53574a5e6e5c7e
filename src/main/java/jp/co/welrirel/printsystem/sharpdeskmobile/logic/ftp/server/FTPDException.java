/*
 * Checked exception that carries only a message; FTPDUser throws it when it refuses a requested
 * path.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

class FTPDException extends Exception
{
    public FTPDException(String message)
    {
        super(message);
    }
}
