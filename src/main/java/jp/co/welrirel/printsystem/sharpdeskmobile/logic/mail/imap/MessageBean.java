package jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap;

import java.util.Date;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

/**
 * One row of the inbox list: the arrival date, the subject and the senders of a message, as
 * IMAPUtils reads them from a FETCH response (INTERNALDATE and ENVELOPE).
 */
public class MessageBean {
    private Date date;
    private String subject;
    private InternetAddress[] from;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Address[] getFrom() {
        return from;
    }

    public void setFrom(InternetAddress[] from) {
        this.from = from;
    }
}
