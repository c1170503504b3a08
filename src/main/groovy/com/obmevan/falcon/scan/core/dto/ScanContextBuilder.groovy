/*
 * Generates a fluent builder for ScanContext whose constructor presets config, branch name and org
 * id, so these fields start with defaults.
 */
package com.obmevan.falcon.scan.core.dto

import com.obmevan.falcon.scan.core.util.Constants
import groovy.transform.builder.Builder
import groovy.transform.builder.ExternalStrategy

@Builder(builderStrategy = ExternalStrategy, forClass = ScanContext)
class ScanContextBuilder {
    // Defaults that later builder calls may override
    ScanContextBuilder() {
        // A later config, branchName or orgId call on the builder replaces these preset values.
        config([:])
        branchName(Constants.DEFAULT_BRANCH_NAME)
        orgId(Constants.DEFAULT_ORG_ID)
    }
}
