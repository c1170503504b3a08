/*
 * Carries one scan run: the module and project it is for, the branch or pull request, the
 * organization, a free-form config map (active profiles, scan ids, settings), the request context
 * the services send and the logger runs write to. ScanContextBuilder builds it.
 */
package com.obmevan.falcon.scan.core.dto

import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.services.Logger

class ScanContext {
    String moduleKey
    String projectKey
    String projectName
    String branchName
    String pullRequest
    String orgId
    Map config
    Context context
    Logger logger
}
