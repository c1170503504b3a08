/*
 * Runs a language's automatic fixer on all issues, but only when the config entry fixAllIssues is
 * exactly the string "true". The same settings and rules are placed in a fix request, a scan
 * request and a fix-all request. It then creates the language's rule fix class through its
 * no-argument constructor and hands it the combined request. Any exception is logged as a warning
 * and is not rethrown.
 */
package com.obmevan.falcon.scan.core.scan

import com.obmevan.analyzer.core.dto.FixAllRequest
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.fix.RuleFix
import com.obmevan.falcon.scan.core.dto.ScanContext
import org.apache.commons.lang3.StringUtils

class IssueFix {
    static final String WARN_LEVEL = "WARN"

    static void fixAllIssues(ScanContext scanContext, String projectRootDir, def settings, def rules, Language language) {
        try {

            // A missing value, "TRUE" or "yes" all end the method before anything is logged.
            def fixAllIssues = scanContext.config.get('fixAllIssues') ?: ""
            if (StringUtils.isEmpty(fixAllIssues) || fixAllIssues != "true") {
                return
            }
            scanContext.logger.log("Fix all issues is enabled. Starting to fix issues ... , ", WARN_LEVEL)

            FixRequest fixRequest = new FixRequest()
            // With a project root of "/work/app", the fix log goes to
            // "/work/app/auto-fix-log.txt".
            fixRequest.setLogLocation(new File(projectRootDir, "auto-fix-log.txt").getAbsolutePath())
            fixRequest.setProjectRootDirectory(projectRootDir)
            fixRequest.setProjectSettings(settings)

            ScanRequest scanRequest = new ScanRequest()
            scanRequest.setProjectSettings(settings)

            FixAllRequest fixAllRequest = new FixAllRequest()
            fixAllRequest.setScanRequest(scanRequest)
            fixAllRequest.setFixRequest(fixRequest)
            fixAllRequest.setRules(rules)
            fixAllRequest.setMaxIssuesToFix(Integer.MAX_VALUE)

            Class fixClass = language.ruleFixClass
            // A language with no fix class ends here, after the enable warning has already been
            // logged.
            if (!fixClass) {
                return
            }

            Map rulesMap = [:]
            // Keyed by rule key, so a later rule with the same key replaces the earlier one.
            rules.each({ rulesMap.put(it.ruleKey, it) })
            fixAllRequest.setRulesMap(rulesMap)

            // Needs an accessible no-argument constructor; if creating the instance fails, the
            // catch below logs the error.
            RuleFix ruleFix = fixClass.getDeclaredConstructor().newInstance()
            ruleFix.fixAll(fixAllRequest)
        } catch (Exception e) {
            scanContext.logger.log("Error auto fixing issues for :" + language.name + ". " + e.getMessage(), WARN_LEVEL)
        }
    }

}
