/*
 * Holds one mail fetched over IMAP as a MimeMessage whose protected headers and raw content are
 * filled in from outside instead of parsed from a stream. Only code in this package can construct
 * it. getHeaders returns the live header set, so callers add headers into it directly.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 * 1件のメッセージを表す。
 * MimeMessageの子クラス。
 */
public class IMAPMessageForOne extends MimeMessage {
    IMAPMessageForOne(Session s) {
        super(s);
    }

    /**
     * headers変数
     * @param headers headers
     */
    public void setHeaders(InternetHeaders headers) {
        this.headers = headers;
    }

    /**
     * headers
     * @return headers
     */
    public InternetHeaders getHeaders() {
        return headers;
    }

    /**
     * contentを設定する
     * @param is InputStream
     */
    public void setContent(InputStream is) {
        // Drains the stream in 1024-byte chunks until read returns -1. An IOException ends the
        // loop quietly, so content keeps whatever bytes arrived before it. Earlier content is
        // replaced, not appended.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final byte[] bytes = new byte[1024];

        try {
            for (;;) {
                int len;
                len = is.read(bytes);
                if (len < 0) {
                    break;
                }
                bos.write(bytes, 0, len);
            }
        } catch (IOException e) {
        }
        content = bos.toByteArray();
    }
}
