/*
 * Runs the scan core end to end on a small Mule project: DryRun scanning and publishing issues and
 * aggregate metrics, the licence check under the scan module, fixing issues on disk, and
 * registering a branch application. Results are read back with StandIns.rows filtered by scan
 * profile id, so each test uses its own profile id to keep rows written by the other tests out of
 * its checks.
 */
package com.obmevan

import com.obmevan.falcon.scan.core.scan.DryRun
import com.obmevan.falcon.scan.core.scan.Language
import com.obmevan.falcon.scan.core.services.ApplicationService
import com.obmevan.falcon.scan.core.util.Constants
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class FalconScanTest {
    static final String MULE_XML = '''<?xml version="1.0" encoding="UTF-8"?>
<mule xmlns="http://www.mulesoft.org/schema/mule/core">
  <flow name="orders">
    <logger level="INFO" message="received"/>
    <logger level="INFO" category="orders" message="done"/>
  </flow>
</mule>
'''

    // Writes the flow under src/main/mule next to a mule-artifact.json and returns the project
    // directory.
    static File muleProject() {
        StandIns.project(['mule-artifact.json': '{}', 'src/main/mule/orders.xml': MULE_XML])
    }

    @Test
    void dryRunScansMuleAndPublishesIssuesAndMetrics() {
        List logs = []
        def scanContext = StandIns.scanContext('falcon_eye', 'orders', [scanProfileId: 'sp-dry-run'], logs)
        assertNotNull(new DryRun(scanContext).run(muleProject()))
        def issues = StandIns.rows('issues') { it.scanProfileId == 'sp-dry-run' }
        assertEquals([['mule-logger-category', 'orders.xml', 4]], issues.collect { [it.ruleId, it.target, it.lineNo] })
        // DryRun is expected to leave the rule profile it found in the config, where Scanner.scan
        // later reads it.
        assertEquals('rp-mule', scanContext.config.activeProfiles.ruleProfileId)
        def metrics = StandIns.rows('scanAggMetrics') { it.scanProfileId == 'sp-dry-run' }.collectEntries { [it.metricId, it.numValue] }
        assertEquals(1, metrics['m-total-issues'])
        // With a single flow file, the file line metric equals that file's line count.
        assertEquals(MULE_XML.readLines().size(), metrics['m-file-lines'])
        assertTrue(logs.contains('INFO Found active rule profile :rp-mule, for language :: Mule'))
    }

    @Test
    void dryRunUnderTheScanModuleStopsWithoutLicence() {
        List logs = []
        def scanContext = StandIns.scanContext(Constants.FALCON_SCAN_MODULE_KEY, 'licensed', [scanProfileId: 'sp-licence'], logs)
        // Under the scan module run returns null, the licence error is the first log line, and no
        // issues are published for the profile.
        assertNull(new DryRun(scanContext).run(muleProject()))
        assertTrue(logs[0].startsWith('ERROR Invalid License'))
        assertTrue(StandIns.rows('issues') { it.scanProfileId == 'sp-licence' }.isEmpty())
    }

    @Test
    void issueFixSetsTheMissingCategoryOnDisk() {
        File project = muleProject()
        def scanContext = StandIns.scanContext('falcon_eye', 'fixme', [scanProfileId: 'sp-fix', fixAllIssues: 'true'])
        new DryRun(scanContext).run(project)
        def xml = new XmlSlurper().parse(new File(project, 'src/main/mule/orders.xml'))
        // After the fix the first logger gains category 'app' and the existing 'orders' is left as
        // it was.
        assertEquals(['app', 'orders'], xml.flow.logger*.@category*.text())
    }

    @Test
    void applicationServiceRegistersTheBranchOfTheProject() {
        // Project key 'Orders-API' and branch 'Feature/X' are expected to become the lower-case
        // ext id orders-api-feature/x, with the branch as name and 'orders-api' as the main app;
        // module key and app type id come from Language.API.
        def scanContext = StandIns.scanContext('falcon_scan', 'Orders-API', [scanId: 'scan-9'])
        scanContext.branchName = 'Feature/X'
        ApplicationService.configureApplications(scanContext, Language.API)
        def app = StandIns.rows('applications') { it.extId == 'orders-api-feature/x' }[0]
        assertEquals(['feature/x', 'falcon_scan_api', '1002', 'BRANCH', 'scan-9', 'orders-api'],
                [app.name, app.moduleKey, app.appTypeId, app.branchType, app.lastScanId, app.mainApp.appIdentifier])
        // A null language is expected to throw.
        assertThrows(Exception) { ApplicationService.getApplicationRequest(scanContext, null) }
    }
}
