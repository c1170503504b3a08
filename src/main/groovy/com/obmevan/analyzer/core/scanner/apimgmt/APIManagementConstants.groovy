/*
 * Holds the shared constants for API management scanning: the built-in rule registry, the
 * application key and the policy file name.
 */
package com.obmevan.analyzer.core.scanner.apimgmt

import com.obmevan.analyzer.core.dto.Rule

public class APIManagementConstants {

    public static final Map<String, Rule> API_MGMT_BUILT_IN_RULES = [:]

    static final String API_MGMT_APP_KEY = "api_management"

    static final String POLICY_FILENAME = "policy.xml"

}
