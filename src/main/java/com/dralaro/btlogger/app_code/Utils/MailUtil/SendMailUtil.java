/*
 * Sends text or attachment mails through MailSender using settings kept in static fields. Init
 * copies a MailSetting into those fields and must run first: until then the enabled flag is false
 * and every send returns false. The fields are shared by all callers, so a later Init changes the
 * server and addresses used by every following send.
 */
package com.dralaro.btlogger.app_code.Utils.MailUtil;

import com.dralaro.btlogger.app_code.Model.MailSetting;

import java.io.File;

public class SendMailUtil {
    private static boolean IsOpen;
    private static String HOST = "";
    private static String PORT = "25";
    private static String FROM_ADD = "";
    private static String FROM_PSW = "";
    private static String TO_ADD = "";


    public static void Init(MailSetting setting) {
        // A null setting keeps the previous values instead of resetting them.
        if (setting == null) return;
        IsOpen = setting.isOpen();
        HOST = setting.getHOST();
        PORT = setting.getPORT() + "";
        FROM_ADD = setting.getEmail();
        FROM_PSW = setting.getPassword();
        TO_ADD = setting.getToEmail();
    }


    public static boolean send(String toAdd, String title, String body, File file) {
        if (!IsOpen) return false;
        MailInfo mailInfo = creatMail(toAdd, title, body);
        MailSender ms = new MailSender();
        return ms.sendFileMail(mailInfo, file);
    }

    public static boolean send(String toAdd, String title, String body) {
        if (!IsOpen) return false;
        MailInfo mailInfo = creatMail(toAdd, title, body);
        MailSender ms = new MailSender();
        return ms.sendTextMail(mailInfo);
    }

    public static boolean sendText(String subject, String test) {
        return send(TO_ADD, subject, test);
    }

    public static boolean sendFile(String subject, String text, File file) {
        return send(TO_ADD, subject, text, file);
    }


    /**
     * The sender address doubles as the login user name, and authentication is always requested.
     */
    private static MailInfo creatMail(String toAdd, String title, String body) {
        MailInfo mailInfo = new MailInfo();
        mailInfo.setMailServerHost(HOST);
        mailInfo.setMailServerPort(PORT);
        mailInfo.setValidate(true);
        mailInfo.setUserName(FROM_ADD);
        mailInfo.setPassword(FROM_PSW);
        mailInfo.setFromAddress(FROM_ADD);
        mailInfo.setToAddress(toAdd);
        mailInfo.setSubject(title);
        mailInfo.setContent(body);
        return mailInfo;
    }
}
