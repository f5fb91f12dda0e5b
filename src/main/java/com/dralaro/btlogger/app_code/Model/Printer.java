/*
 * Plain data holder for a printer entry: its name, its address, whether it is bound and whether it
 * is connected. Each setter stores the value as given, so the bound and connected flags can change
 * independently of each other.
 */
package com.dralaro.btlogger.app_code.Model;

public class Printer {
    private String Name;//打印机名称
    private String Mac;//打印机地址

    private boolean BindStatus;//是否绑定
    private boolean ConnectionStatus;//链接状态

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getMac() {
        return Mac;
    }

    public void setMac(String mac) {
        Mac = mac;
    }

    public boolean isBindStatus() {
        return BindStatus;
    }

    public void setBindStatus(boolean bindStatus) {
        BindStatus = bindStatus;
    }

    public boolean isConnectionStatus() {
        return ConnectionStatus;
    }

    public void setConnectionStatus(boolean connectionStatus) {
        ConnectionStatus = connectionStatus;
    }
}
