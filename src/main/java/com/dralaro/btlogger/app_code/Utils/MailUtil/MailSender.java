/*
 * Builds a MIME message from a MailInfo and sends it over SMTP with JavaMail's Transport.send.
 * Both public methods first call createMessage for the session, sender, recipient, subject and
 * date. One then sets a plain text body; the other sets a multipart holding the text and one file.
 * Any exception, including an unset or unparsable field, is logged and returns false. Nothing is
 * kept between calls, so one instance can send many mails.
 */
package com.dralaro.btlogger.app_code.Utils.MailUtil;

import com.dralaro.btlogger.app_code.LogUtil;

import java.io.File;
import java.util.Date;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Sends a MailInfo over SMTP with JavaMail. Both sends block the calling thread and return false
 * on any failure.
 */
public class MailSender {
    private static final String TAG = "MailSender";

    public MailSender() {
    }

    /**
     * Sends the text body only.
     */
    public boolean sendTextMail(MailInfo mailInfo) {
        try {
            MimeMessage message = createMessage(mailInfo);
            // A null content becomes an empty body; body and subject are both encoded as UTF-8.
            message.setText(mailInfo.getContent() == null ? "" : mailInfo.getContent(), "UTF-8");
            Transport.send(message);
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "sendTextMail => " + e.toString());
            return false;
        }
    }

    /**
     * Sends the text body with the file as one attachment. The attachment name is MIME-encoded so
     * non-ASCII file names survive.
     */
    public boolean sendFileMail(MailInfo mailInfo, File file) {
        try {
            MimeMessage message = createMessage(mailInfo);
            MimeMultipart multipart = new MimeMultipart();

            // The text part is added before the file part, so it comes first and the file follows
            // as the attachment.
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(mailInfo.getContent() == null ? "" : mailInfo.getContent(), "UTF-8");
            multipart.addBodyPart(textPart);

            MimeBodyPart filePart = new MimeBodyPart();
            // FileDataSource reads the file only when the message is written out during
            // Transport.send, so the file must still exist then.
            filePart.setDataHandler(new DataHandler(new FileDataSource(file)));
            filePart.setFileName(MimeUtility.encodeText(file.getName(), "UTF-8", null));
            multipart.addBodyPart(filePart);

            message.setContent(multipart);
            Transport.send(message);
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "sendFileMail => " + e.toString());
            return false;
        }
    }

    private MimeMessage createMessage(final MailInfo mailInfo) throws Exception {
        Authenticator authenticator = null;
        // With validate off the authenticator stays null, so the session never offers the username
        // or password to the server.
        if (mailInfo.isValidate()) {
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(mailInfo.getUserName(), mailInfo.getPassword());
                }
            };
        }
        // getInstance builds a new session on each call, so changes made to the MailInfo between
        // sends take effect.
        Session session = Session.getInstance(mailInfo.getProperties(), authenticator);
        MimeMessage message = new MimeMessage(session);
        // An address that does not parse throws here, which the calling method catches and reports
        // as false.
        message.setFrom(new InternetAddress(mailInfo.getFromAddress()));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(mailInfo.getToAddress()));
        message.setSubject(mailInfo.getSubject(), "UTF-8");
        message.setSentDate(new Date());
        return message;
    }
}
