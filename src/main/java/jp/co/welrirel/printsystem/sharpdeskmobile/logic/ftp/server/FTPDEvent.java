/*
 * Carries one server notification: the FTPDConnection as the event source, a command or reply
 * string, and an optional VirtualObject, which the two-argument constructor leaves null; FTPDaemon
 * builds these and passes them to listeners.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.util.EventObject;

class FTPDEvent extends EventObject {

    private final String command;
    private final VirtualObject param;

    public FTPDEvent(FTPDConnection source, String command) {
        super(source);
        this.command = command;
        this.param = null;
    }

    public FTPDEvent(FTPDConnection source, String command, VirtualObject param) {
        super(source);
        this.command = command;
        this.param = param;
    }

    public FTPDConnection getConnection() {
        return (FTPDConnection) getSource();
    }

    public String getCommand() {
        return command;
    }

    public VirtualObject getParameter() {
        return param;
    }
}
