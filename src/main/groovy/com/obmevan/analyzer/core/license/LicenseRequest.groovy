package com.obmevan.analyzer.core.license

import com.obmevan.analyzer.core.dto.Request
import com.obmevan.analyzer.core.utils.Constants
import com.obmevan.analyzer.core.utils.Generated

public class LicenseRequest extends Request {

    String emailId
    String applicationKey // Determined by the platform type
    String businessGroup
    String projectKey
    String platformType
    String host

    @Generated
    public LicenseRequest(String platformType, String host) {
        this.platformType = platformType
        setApplicationKey()
        this.host = normalizeHost(host)
    }

    void setApplicationKey() {
        this.applicationKey = platformType == Constants.ANALYZER_PLATFORM_TYPE_PAAS ? Constants.IZ_LICENSE_SERVER_PAAS_APPLICATION_KEY : Constants.IZ_LICENSE_SERVER_PREMISE_APPLICATION_KEY
    }

    void setBusinessKey(String businessGroup) {
        this.businessGroup = businessGroup
        if (platformType == Constants.ANALYZER_PLATFORM_TYPE_PAAS) {
            this.businessGroup = businessGroup + Constants.ANALYZER_PAAS_LICENSE_SUFFIX
        }
    }

}
