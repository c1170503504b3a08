/*
 * Checks the logic the scan rules lean on: quality gate conditions, issue metric counts, issue
 * exclusion and relative targets, project name include and exclude patterns, issue fixing gated by
 * config and language, built-in rules as the source of fixes, rule evaluation by project version,
 * and language identifier scripts. Most tests call static services directly with maps built
 * inline. The fix tests write project files and read them back. Two tests patch the shared
 * built-in rule maps and restore them in finally.
 */
package com.obmevan

import com.obmevan.agent.job.util.dto.Issue
import com.obmevan.agent.job.util.services.MetricService
import com.obmevan.agent.job.util.services.QualityGateService
import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.api.ApiConstants
import com.obmevan.analyzer.core.scanner.mule.MuleConstants
import com.obmevan.falcon.scan.core.scan.IssueFix
import com.obmevan.falcon.scan.core.scan.Language
import com.obmevan.falcon.scan.core.services.PatternMatcherService
import com.obmevan.falcon.scan.core.services.ScanService
import com.obmevan.falcon.scan.core.util.MetricsUtil
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

/** Rules, branches and error paths the scan jobs rest on. */
class RulesTest {
    // Builds a gate condition in the shape QualityGateService reads: the metric with id, data type
    // and name, an operator, and the threshold as a string.
    static Map condition(String id, String dataType, String operator, String value) {
        [metric: [id: id, dataType: dataType, name: id], operator: operator, value: value]
    }

    @Test
    void qualityGateReportsEveryViolatedCondition() {
        def aggregates = [[metricId: 'bugs', numValue: 3], [metricId: 'coverage', numValue: 80], [metricId: 'grade', strValue: 'B']]
        // bugs 3 fails LT 1 but meets LTE 3, coverage 80 fails GTE 90 but meets EQ 80, grade B
        // fails EQ A, and the condition on a metric with no aggregate yields nothing, so three
        // messages come back in condition order.
        def violations = QualityGateService.getCheckpointStatus([
                condition('bugs', 'NUMBER', 'LT', '1'), condition('bugs', 'NUMBER', 'LTE', '3'),
                condition('coverage', 'NUMBER', 'GTE', '90'), condition('coverage', 'NUMBER', 'EQ', '80'),
                condition('grade', 'STRING', 'EQ', 'A'), condition('missing', 'NUMBER', 'GT', '5')], aggregates)
        assertEquals(['3 - bugs, which is greater than configured value of 1', '80 - coverage, which is less than configured value of 90',
                      'grade is not equal to configured A'], violations*.toString())
    }

    @Test
    void issueMetricsCountSeveritiesAndCategoriesKnownToTheProfile() {
        // Total counts all three issues, major counts the two RS001 issues, and bugs counts one of
        // the three categories; each row carries the profile id and target passed in.
        def issues = [Issue.builder().severityId('RS001').categoryId('RC002').build(), Issue.builder().severityId('RS004').categoryId('RC001').build(),
                      Issue.builder().severityId('RS001').categoryId('RC004').build()]
        def metrics = [[metric: [id: 'm1', key: 'iz_total_issues']], [metric: [id: 'm2', key: 'iz_major_issues']], [metric: [id: 'm3', key: 'iz_total_bugs']]]
        assertEquals([[metricId: 'm1', scanProfileId: 'sp', numValue: 3, target: 'a.xml'], [metricId: 'm2', scanProfileId: 'sp', numValue: 2, target: 'a.xml'],
                      [metricId: 'm3', scanProfileId: 'sp', numValue: 1, target: 'a.xml']], MetricService.getIssueMetrics(issues, 'sp', metrics, 'a.xml'))
    }

    @Test
    void issuesAreExcludedOnlyWhenTheWholePathMatchesAndTargetsAreRelativeToTheirSourceRoot() {
        // 'test' alone does not exclude /work/app/src/test/a.xml because the regex has to match
        // the whole path, whereas '.*test.*' does and the conversion returns null.
        File project = new File('/work/app')
        def finding = [filePath: '/work/app/src/test/a.xml', lineNumber: 2, rule: new Rule([ruleKey: 'r1', severity: 'RS001', ruleType: 'RC002'], 'groovy')]
        def scanContext = StandIns.scanContext('falcon_eye', 'app', [scanProfileId: 'sp', RULE_SETTINGS: [RESULTS_EXCLUSION_REGEX: 'test']])
        // A path under none of the Mule source roots comes out relative to the project directory.
        assertEquals('src/test/a.xml', MetricsUtil.convertToFalconIssue(finding, scanContext, ScanService.getMulePaths(project)).target)
        scanContext.config.RULE_SETTINGS.RESULTS_EXCLUSION_REGEX = '.*test.*'
        assertNull(MetricsUtil.convertToFalconIssue(finding, scanContext, ScanService.getMulePaths(project)))

        // Files under src/main/mule, src/main/app and src/main/resources are made relative to the
        // root they sit in.
        def roots = ScanService.getMulePaths(project)
        assertEquals(['flows/a.xml', 'b.xml', 'c.yaml'], ['/work/app/src/main/mule/flows/a.xml', '/work/app/src/main/app/b.xml',
                                                         '/work/app/src/main/resources/c.yaml'].collect { ScanService.getRelativeMulePath(roots, it).toString() })
    }

    @Test
    void projectsAreAllowedByIncludeAndExcludePatterns() {
        // Patterns arrive as JSON array strings. An included name passes and an excluded one
        // fails; with no include pattern, names outside the exclude pattern pass. An include
        // pattern that is not valid JSON lets the name through, but with no scanSettings at all
        // the project is refused.
        def scanContext = StandIns.scanContext('falcon_scan', 'orders-api', [scanSettings: [PROJECT_NAME_INCLUDE_PATTERN: '["orders-.*"]', PROJECT_NAME_EXCLUDE_PATTERN: '["legacy-.*"]']])
        assertTrue(PatternMatcherService.isProjectAllowed(scanContext))
        scanContext.projectKey = 'legacy-orders'
        assertFalse(PatternMatcherService.isProjectAllowed(scanContext))
        scanContext.config.scanSettings.remove('PROJECT_NAME_INCLUDE_PATTERN')
        assertFalse(PatternMatcherService.isProjectAllowed(scanContext))
        scanContext.projectKey = 'orders-api'
        assertTrue(PatternMatcherService.isProjectAllowed(scanContext))
        scanContext.config.scanSettings.PROJECT_NAME_INCLUDE_PATTERN = '[not json'
        assertTrue(PatternMatcherService.isProjectAllowed(scanContext))
        scanContext.config.remove('scanSettings')
        assertFalse(PatternMatcherService.isProjectAllowed(scanContext))
    }

    @Test
    void issueFixRunsOnlyWhenEnabledAndForLanguagesWithAFixer() {
        // The rule flags loggers with no category, and its fixCode sets category 'fixed'.
        File file = StandIns.project(['mule-artifact.json': '{}', 'src/main/mule/a.xml': FalconScanTest.MULE_XML])
        def rule = new Rule([ruleKey: 'fix-me', ruleDef: "(COMPONENTS['logger'] ?: []).findAll { !it.@category.text() }",
                             fixCode: "[Fix.create('update_node', \"NODE.setAttribute('category', 'fixed')\")]"], 'groovy')
        List logs = []
        // Neither the upper-case 'TRUE' on Mule nor 'true' on OIC, which has no rule fix class,
        // changes the file, and the two calls together log one start warning; only lower-case
        // 'true' with Mule writes the fix.
        IssueFix.fixAllIssues(StandIns.scanContext('falcon_eye', 'a', [fixAllIssues: 'TRUE'], logs), file.path, [:], [rule], Language.MULE)
        IssueFix.fixAllIssues(StandIns.scanContext('falcon_eye', 'a', [fixAllIssues: 'true'], logs), file.path, [:], [rule], Language.OIC)
        assertEquals(['WARN Fix all issues is enabled. Starting to fix issues ... , '], logs)
        assertFalse(new File(file, 'src/main/mule/a.xml').text.contains('fixed'))
        IssueFix.fixAllIssues(StandIns.scanContext('falcon_eye', 'a', [fixAllIssues: 'true']), file.path, [:], [rule], Language.MULE)
        assertTrue(new File(file, 'src/main/mule/a.xml').text.contains('category="fixed"'))
    }

    @Test
    void builtInRulesFixIssuesWhoseProfileRuleHasNoFixCode() {
        File mule = StandIns.project(['mule-artifact.json': '{}', 'src/main/mule/a.xml': FalconScanTest.MULE_XML])
        File api = StandIns.project(['orders.raml': ScannersTest.RAML])
        // The profile rules passed below carry only a key, so their fixes have to come from the
        // built-in maps filled here; the API entry reuses the ruleDef and fixCode of the service's
        // api-endpoint-description rule.
        MuleConstants.MULE_BUILT_IN_RULES['built-in-logger'] = new Rule([ruleKey: 'built-in-logger', ruleDef: "(COMPONENTS['logger'] ?: []).findAll { !it.@category.text() }",
                fixCode: "[Fix.create('update_node', \"NODE.setAttribute('category', 'built-in')\")]"], 'groovy')
        def description = StandIns.SERVICE.find('rules', 'api-endpoint-description')
        ApiConstants.API_BUILT_IN_RULES['built-in-description'] = new Rule([ruleKey: 'built-in-description', ruleDef: description.ruleDef, fixCode: description.fixCode], 'groovy')
        try {
            IssueFix.fixAllIssues(StandIns.scanContext('falcon_eye', 'a', [fixAllIssues: 'true']), mule.path, [:], [new Rule([ruleKey: 'built-in-logger'], 'groovy')], Language.MULE)
            IssueFix.fixAllIssues(StandIns.scanContext('falcon_eye', 'a', [fixAllIssues: 'true']), api.path, [:], [new Rule([ruleKey: 'built-in-description'], 'groovy')], Language.API)
        } finally {
            MuleConstants.MULE_BUILT_IN_RULES.remove('built-in-logger')
            ApiConstants.API_BUILT_IN_RULES.remove('built-in-description')
        }
        assertTrue(new File(mule, 'src/main/mule/a.xml').text.contains('category="built-in"'))
        // The RAML is loaded as YAML to check that the /customers description was filled in.
        assertEquals('To be described', new org.yaml.snakeyaml.Yaml().load(new File(api, 'orders.raml').text)['/customers'].description)
    }

    @Test
    void rulesForOtherProjectVersionsAreSkippedAndGroovyFindingsCarryTheirLine() {
        def analysis = new Analysis(projectVersion: '4.x', projectDir: new File('/work/app'))
        analysis.parsedConfiguration.COMPONENTS = [logger: [new groovy.xml.XmlSlurper().parseText("<logger _lineNumber='7' _fileName='/work/app/a.xml'/>")]]
        def current = new Rule([ruleKey: 'now', ruleDef: 'COMPONENTS.logger'], 'groovy')
        def old = new Rule([ruleKey: 'old', ruleDef: 'COMPONENTS.logger', projectVersions: ['3.x']], 'groovy')
        def results = new RulesEvaluator(analysis).evaluate([current, old, new Rule([ruleKey: 'broken', ruleDef: 'NOTHING.here'], 'groovy')], [:])
        assertEquals([['now', 7]], results['/work/app/a.xml'].collect { [it.rule.ruleKey, it.lineNumber] })
    }

    @Test
    void aLanguageIdentifierScriptDecidesInsteadOfTheValidator() {
        File project = StandIns.project(['Program.cs': 'class Program { }'])
        // Without a script the C# check rejects a lone Program.cs, while a script reading LANGUAGE
        // and the FALCON_MODULE put into sharedData accepts it and lists it as a source file.
        assertFalse(LanguageIdentifier.canScan(project, new ScanRequest(), 'csharp').canScan)
        def request = new ScanRequest()
        request.languageIdentifierScript = "LANGUAGE == 'csharp' && FALCON_MODULE == 'falcon_scan'"
        request.sharedData.FALCON_MODULE = 'falcon_scan'
        assertEquals(['Program.cs'], LanguageIdentifier.canScan(project, request, 'csharp').scanFiles.srcFiles*.name)
    }
}
