package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import android.util.Log;

public class SDProcListener implements FTPDListener {

	private String status="";
	
	// Set when a login failure reply (530) has been received.
	private boolean bLoginError;
	
	// コンストラクタ
    public SDProcListener(boolean debug) {
        super();
    }

    // The process which is executed when command send.
    public void stateChanged(FTPDEvent e) {
        String command = "";

        try {
            command = e.getCommand();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }

        if (command == null || command.equals("")) {
            return;
        } else {
        	Log.d("FTP COMMAND", command);
        }

        if (command.startsWith("STOR")) {
        	// The status at the time of receiving print data.
            status = "STOR";
        } else if (command.startsWith("QUIT")) {
            // It is status when QUIT is received.
            if (bLoginError) {
                bLoginError = false;
            } else {
            	status = "QUIT";
            }
        }
    }

    // Handles replies sent by the FTP server.
    public void serverReply(FTPDEvent e) {
        String reply = "";
        try {
            reply = e.getCommand();
        } catch (Exception ex) {

        }

        if (reply == null || reply.equals("")) {
            return;
        } else {
        	Log.d("FTP REPLY", reply);
        }

        if (reply.startsWith("4")) {
            status = "ERROR";
        } else if (reply.startsWith("5")) {
            if (!reply.startsWith("530")) {
                status = "ERROR";
            } else {
                bLoginError = true;
            }
        }
    }

    public String getStatus() {
    	return status;
    }

}
