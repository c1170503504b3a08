/*
 * Tests the Kubernetes scanning entry points against a local Kubernetes server loaded from
 * cluster.yaml: FalconEyeApp and AgentRunner scanning the cluster and publishing to the service,
 * K8sScanner's retry and folder parsing, and Util's path lookup. The server starts once before all
 * tests, and its address reaches the fabric8 client through system properties. Kubeconfig and
 * service-account lookup are turned off, so no other cluster configuration on the machine is
 * picked up.
 */
package com.obmevan

import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.services.ApplicationAPIService
import com.obmevan.k8s.core.AgentRunner
import com.obmevan.k8s.core.FalconEyeApp
import com.obmevan.k8s.core.K8sScanner
import com.obmevan.k8s.core.Util
import groovy.json.JsonOutput
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.kube.KubeMockServer

import static org.junit.jupiter.api.Assertions.*

class KubernetesTest {
    // Shared by every test and destroyed only after all of them have run.
    static KubernetesMockServer cluster

    @BeforeAll
    static void startCluster() {
        cluster = KubeMockServer.start(0, new File('stubs/kube/cluster.yaml'))
        System.setProperty('kubernetes.master', "http://localhost:${cluster.port}")
        System.setProperty('kubernetes.auth.tryKubeConfig', 'false')
        System.setProperty('kubernetes.auth.tryServiceAccount', 'false')
    }

    @AfterAll
    static void stopCluster() {
        cluster.destroy()
    }

    // Follows the application's lastScanId to its scan profiles and returns the issues of all of
    // them; if no application row matches, app is null and reading lastScanId throws.
    static List issuesOfApplication(String extId) {
        def app = StandIns.rows('applications') { it.extId == extId }[0]
        def profileIds = StandIns.rows('scanProfiles') { it.scanId == app.lastScanId }*.id
        return StandIns.rows('issues') { it.scanProfileId in profileIds }
    }

    @Test
    void falconEyeAppScansTheClusterAndFailsTheQualityGate() {
        // Arguments go in as --NAME=value; the scan is expected to fail the quality gate and to
        // publish a resource count of 3, keyed as profile id, metric id and an empty last part.
        FalconEyeApp.main("--SERVICE_HOST=${StandIns.SERVICE_HOST}", '--TOKEN=local-token', "--ORG_ID=${StandIns.ORG_ID}", '--PROJECT_KEY=shop-cluster')
        def issues = issuesOfApplication('shop-cluster')
        assertEquals([['k8s-node-port', 'shop:Service:cart'], ['k8s-resource-limits', 'shop:Deployment:cart']] as Set,
                issues.collect { [it.ruleId, it.target] } as Set)
        def app = StandIns.rows('applications') { it.extId == 'shop-cluster' }[0]
        assertEquals('FAILED', StandIns.SERVICE.find('scans', app.lastScanId).checkpointStatus)
        def profileId = StandIns.rows('scanProfiles') { it.scanId == app.lastScanId }[0].id
        assertEquals(3, StandIns.SERVICE.find('scanAggMetrics', "$profileId:m-k8s-resources:").numValue)
        // One application tag is expected for each resource kind in the cluster.
        assertEquals(['ConfigMap', 'Deployment', 'Namespace', 'Service'], StandIns.rows('applicationTags') { it.appId == app.id }*.key.sort())
    }

    @Test
    void falconEyeAppStopsWithoutMandatoryParameters() {
        // Without TOKEN and ORG_ID the app is expected to stop before registering any application.
        FalconEyeApp.main("--SERVICE_HOST=${StandIns.SERVICE_HOST}", '--PROJECT_KEY=no-token')
        assertTrue(StandIns.rows('applications') { it.extId == 'no-token' }.isEmpty())
    }

    @Test
    void agentRunnerScansTheClusterFromItsSettings() {
        // AgentRunner reads its settings as JSON under KUBE_SETTINGS_KEY; the property is cleared
        // in finally so later tests see none.
        System.setProperty(AgentRunner.KUBE_SETTINGS_KEY, JsonOutput.toJson([falconServiceUrl: StandIns.SERVICE_HOST + '/api/graphql',
                clientId: 'agent-1', clientSecret: 'local-agent-secret', appExtId: 'in-cluster', orgId: StandIns.ORG_ID]))
        try {
            AgentRunner.main()
        } finally {
            System.clearProperty(AgentRunner.KUBE_SETTINGS_KEY)
        }
        assertEquals(2, issuesOfApplication('in-cluster').size())
    }

    @Test
    void agentRunnerExitsWithoutSettings() {
        // Runs AgentRunner in a child JVM with the same classpath and the settings variable
        // removed, because the exit status of 1 is checked on that process and would otherwise end
        // the test JVM.
        def builder = new ProcessBuilder(System.getProperty('java.home') + '/bin/java', '-cp', System.getProperty('java.class.path'), AgentRunner.name)
        builder.environment().remove(AgentRunner.KUBE_SETTINGS_KEY)
        Process process = builder.redirectErrorStream(true).start()
        String output = process.inputStream.text
        assertEquals(1, process.waitFor())
        assertTrue(output.contains('FALCON_KUBERNETES_ANALYZER_SETTINGS not found either in environment variable / system settings'))
    }

    @Test
    void aClusterLoadRetriedAfterTagRegistrationFailsRegistersEachResourceOnce() {
        K8sScanner scanner = new K8sScanner(StandIns.context())
        int calls = 0
        // The first tag registration throws and later ones return an empty list; calls reaching 2
        // shows one retry, and one entry per registry kind shows the retried load did not register
        // resources twice.
        ApplicationAPIService.metaClass.static.configureApplicationTag = { request, Context context -> if (calls++ == 0) throw new IOException('tag service down'); [] }
        try {
            scanner.runtimeConnect()
        } finally {
            // Removing the metaClass brings back the real static method for the other tests.
            GroovySystem.metaClassRegistry.removeMetaClass(ApplicationAPIService)
        }
        assertEquals([2, 1, 1], [calls, scanner.registry.Deployment.size(), scanner.registry.Service.size()])
    }

    @Test
    void resourcePathsKeepFalsyLeavesAndApplyTheirTest() {
        def util = new Util()
        // The falsy leaves 0 and false must still be found; with a test closure the result is the
        // parent map when the leaf passes and an empty list when it fails.
        def resource = [spec: [replicas: 0, paused: false]]
        assertEquals([[0], [false], [resource.spec], []], [util.getValueByPath(resource, 'spec.replicas'), util.getValueByPath(resource, 'spec.paused'),
                                                           util.getValueByPath(resource, 'spec.replicas', { it < 1 }), util.getValueByPath(resource, 'spec.replicas', { it > 1 })])
        def results = []
        // evaluateTraverse appends to results: 0 passes it == 0, false fails a closure returning
        // the value itself, and a missing key with no test adds nothing, leaving [0].
        util.evaluateTraverse(resource, ['spec', 'replicas'], { it == 0 }, results)
        util.evaluateTraverse(resource, ['spec', 'paused'], { it }, results)
        util.evaluateTraverse(resource, ['spec', 'missing'], null, results)
        assertEquals([0], results)
    }

    @Test
    void parseFolderScansYamlFilesWithTheirLineNumbers() {
        // notes.txt holds Kubernetes content without a yaml extension and is expected to be
        // ignored; grid.yaml has a custom kind whose nested lists must still parse.
        File folder = StandIns.project(['app/web.yaml': new File('stubs/kube/cluster.yaml').text, 'notes.txt': 'kind: Pod',
                                        'app/grid.yaml': 'apiVersion: example.com/v1\nkind: Grid\nmetadata:\n  name: grid\nspec:\n  rows:\n    - [1, 2]\n    - [3, 4]\n'])
        K8sScanner scanner = new K8sScanner(StandIns.context())
        // Parsing the same folder twice is expected to leave no duplicate issues or registry
        // entries.
        scanner.parseFolder(folder)
        scanner.parseFolder(folder)
        def issues = scanner.getIssues()
        String file = new File(folder, 'app/web.yaml').path
        assertEquals([['k8s-node-port', file, 25], ['k8s-resource-limits', file, 6]],
                issues.collect { [it.ruleId, it.target, it.lineNo] }.sort { it[0] })
        assertEquals([1, [1]], [scanner.registry.Deployment.size(), scanner.registry.Grid*.lineNumber])
        assertTrue(scanner.containsKubernetesConfig(folder))
        // A folder holding only the single line 'kind: Pod' is expected not to count as Kubernetes
        // config.
        assertFalse(scanner.containsKubernetesConfig(StandIns.project(['a.yaml': 'kind: Pod'])))
    }
}
