/*
 * Holds the settings and text of one mail as plain fields with getters and setters, and MailSender
 * reads them to build a JavaMail session and message. The port starts as "25" and authentication
 * starts off, so an unauthenticated send needs only host, addresses, subject and content set. The
 * instance keeps no other state, so one object can be changed and sent again.
 */
package com.dralaro.btlogger.app_code.Utils.MailUtil;

import java.util.Properties;

/**
 * One outgoing mail: SMTP server, login, sender, recipient, subject and text body.
 */
public class MailInfo {
    private String mailServerHost;
    /**
     * Kept as a string because it goes unchanged into the session properties as "mail.smtp.port".
     */
    private String mailServerPort = "25";
    private String fromAddress;
    private String toAddress;
    private String userName;
    private String password;
    /**
     * When true, getProperties sets mail.smtp.auth to "true" and MailSender supplies userName and
     * password through an Authenticator; when false, those two fields are not read.
     */
    private boolean validate = false;
    private String subject;
    private String content;

    /**
     * SMTP session properties for this mail's server.
     */
    public Properties getProperties() {
        Properties p = new Properties();
        // mailServerHost must be set first: Properties rejects a null value with a
        // NullPointerException, which MailSender catches and turns into a false result.
        p.put("mail.smtp.host", this.mailServerHost);
        p.put("mail.smtp.port", this.mailServerPort);
        p.put("mail.smtp.auth", validate ? "true" : "false");
        return p;
    }

    public String getMailServerHost() {
        return mailServerHost;
    }

    public void setMailServerHost(String mailServerHost) {
        this.mailServerHost = mailServerHost;
    }

    public String getMailServerPort() {
        return mailServerPort;
    }

    public void setMailServerPort(String mailServerPort) {
        this.mailServerPort = mailServerPort;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
