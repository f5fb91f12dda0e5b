/*
 * Mutable holder for mail settings: an on/off flag, SMTP host and port, an SSL flag, sender
 * address and password, and a recipient address. Setters store values without checks, so nulls and
 * any port number pass through. SendMailUtil.Init copies every field except the SSL flag into its
 * own static state.
 */
package com.dralaro.btlogger.app_code.Model;

public class MailSetting {
    /**
     * Read by SendMailUtil.Init; when it is false, every send there returns false without building
     * a mail.
     */
    private boolean IsOpen;
    private String HOST;
    private int PORT;
    private boolean SSL;
    private String Email;
    private String Password;
    private String ToEmail;


    public boolean isOpen() {
        return IsOpen;
    }

    public void setOpen(boolean open) {
        IsOpen = open;
    }

    public String getHOST() {
        return HOST;
    }

    public void setHOST(String HOST) {
        this.HOST = HOST;
    }

    public int getPORT() {
        return PORT;
    }

    public void setPORT(int PORT) {
        this.PORT = PORT;
    }

    public boolean isSSL() {
        return SSL;
    }

    public void setSSL(boolean SSL) {
        this.SSL = SSL;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getToEmail() {
        return ToEmail;
    }

    public void setToEmail(String toEmail) {
        ToEmail = toEmail;
    }
}
