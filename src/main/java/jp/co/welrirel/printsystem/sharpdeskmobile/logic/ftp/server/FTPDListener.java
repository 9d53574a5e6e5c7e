/*
 * Callback pair: stateChanged receives command events, and serverReply receives events for replies
 * sent back to the client.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.util.EventListener;

interface FTPDListener extends EventListener
{
    public void stateChanged(FTPDEvent e);
    public void serverReply(FTPDEvent e);
}
