/*
 * Subclass of IMAPBodyPart that adds no behaviour; its public constructor passes the body
 * structure, section id and owning message to the parent.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap;

import com.sun.mail.imap.IMAPBodyPart;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.protocol.BODYSTRUCTURE;

/**
 * IMAPBodyPartの子クラス。
 */
public class IMAPExtBodyPart extends IMAPBodyPart {
    public IMAPExtBodyPart(BODYSTRUCTURE bs, String sectionId, IMAPMessage message) {
        super(bs, sectionId, message);
    }
}
