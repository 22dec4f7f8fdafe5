/*
 * Holds the display data for one partner row: logo and reconnect icon resources, formatted account
 * text, status and provider name string resource, all set together by setDetails.
 */
package com.motorola.omni.thirdparty;

public class ConnectAppsData {
    private int logo;
    private String account;
    /**
     * As set by ConnectApps: 0 not connected, 1 connected, 2 reconnect required.
     */
    private int status;
    private int reconnectLogo;
    private int providerName;

    public void setDetails(int logo, int reconnectLogo, String account, int status, int providerName) {
        this.logo = logo;
        this.reconnectLogo = reconnectLogo;
        this.account = account;
        this.status = status;
        this.providerName = providerName;
    }

    public int getReconnectIcon() {
        return reconnectLogo;
    }

    public String getAccount() {
        return account;
    }

    public int getStatus() {
        return status;
    }

    public int getLogo() {
        return logo;
    }

    public int getProviderName() {
        return providerName;
    }
}
