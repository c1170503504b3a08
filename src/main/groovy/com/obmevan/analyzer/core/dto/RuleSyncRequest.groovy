/*
 * Holds credentials, host and query settings for a rule sync request, defaulting the requested
 * fields, page size 100, name sort, and activation and template filters given as strings.
 */
package com.obmevan.analyzer.core.dto

class RuleSyncRequest extends Request implements Serializable {

    private static final long serialVersionUID = 1L

    String userName
    String password
    String organization
    String platformType
    String language
    String qualityProfile
    String authentication
    String fields = "htmlDesc,name,severity,sysTags,tags,templateKey,params,actives,repo,lang"
    Integer pageSize = 100
    String sort = "name"
    String activation = "true"
    String isTemplate = "false"
    private String host
    Boolean isCleanCodeEnabled = false

    RuleSyncRequest() {
    }

    RuleSyncRequest(String qualityProfile, String host, String authentication) {
        this.qualityProfile = qualityProfile
        this.authentication = authentication
        this.host = normalizeHost(host)
    }

    /**
     * Property writes like request.host = x also land here, so stored hosts pass through
     * normalizeHost; the no-argument constructor leaves host null.
     */
    void setHost(String host) {
        this.host = normalizeHost(host)
    }

    String getHost() {
        return host
    }
}
