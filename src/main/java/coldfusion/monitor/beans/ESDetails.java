/*
 * Plain holder for datastore connection details that the multicast service fills from an
 * es_details message and hands to the agent; it checks nothing itself.
 */
package coldfusion.monitor.beans;

import coldfusion.monitor.util.PasswordUtils;

/**
 * Connection details of the datastore server and the dashboard url that goes with it.
 */
public class ESDetails {

    private String elasticSearchHost;
    /**
     * Zero until set; the multicast service builds this bean only after checking that the
     * message's port is positive.
     */
    private int elasticSearchPort;
    private String elasticSearchProtocol;
    private String username;
    private String password;
    /**
     * Kept as given; the multicast service sets an empty string when the message has no
     * dashboard_url.
     */
    private String pmtDashboardUrl;

    public String getElasticSearchHost() {
        return elasticSearchHost;
    }

    public void setElasticSearchHost(String elasticSearchHost) {
        this.elasticSearchHost = elasticSearchHost;
    }

    public int getElsaticSearchPort() {
        return elasticSearchPort;
    }

    public void setElsaticSearchPort(int elasticSearchPort) {
        this.elasticSearchPort = elasticSearchPort;
    }

    public String getElasticSearchProtocol() {
        return elasticSearchProtocol;
    }

    public void setElasticSearchProtocol(String elasticSearchProtocol) {
        this.elasticSearchProtocol = elasticSearchProtocol;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPMTDashboardUrl() {
        return pmtDashboardUrl;
    }

    public void setPMTDashboardUrl(String pmtDashboardUrl) {
        this.pmtDashboardUrl = pmtDashboardUrl;
    }

    // The form kept in the settings file; PasswordUtils.decryptPassword reverses it.
    public String getEncryptedPassword() {
        // Computed from the plain password on every call, so this bean never holds the encrypted
        // form itself.
        return PasswordUtils.encryptPassword(password);
    }
}
