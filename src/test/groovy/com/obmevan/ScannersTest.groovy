package com.obmevan

import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.scanner.apimgmt.APIManagementConstants
import com.obmevan.analyzer.core.scanner.apimgmt.IZAPIManagementScanner
import com.obmevan.analyzer.core.scanner.logicapp.JsonPathLocator
import com.obmevan.falcon.scan.core.scan.DryRun
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

/** Each project kind scanned as DryRun scans it, with the rules of its active profile in the stand-in. */
class ScannersTest {
    static final String RAML = '''#%RAML 1.0
title: Orders
/orders:
  description: All orders
  get:
/customers:
  get:
'''
    static final String OAS = '''openapi: 3.0.0
info:
  title: Stock
  version: 1.0.0
paths:
  /stock:
    get:
      responses:
        '200':
          description: OK
'''

    // The caller's config is merged after scanProfileId, so its keys win on a clash. The rows come
    // back as [ruleId, target, lineNo], sorted by their string form, so the comparison does not
    // depend on the order in which the scan stored them.
    static List scan(String profileId, File project, Map config = [:]) {
        new DryRun(StandIns.scanContext('falcon_eye', profileId, [scanProfileId: profileId] + config)).run(project)
        return StandIns.rows('issues') { it.scanProfileId == profileId }.collect { [it.ruleId, it.target, it.lineNo] }.sort { it.toString() }
    }

    @Test
    void apiSpecsInRamlAndOasReportEndpointsWithoutDescription() {
        File project = StandIns.project(['orders.raml': RAML, 'specs/stock.yaml': OAS])
        assertEquals([['api-endpoint-description', 'orders.raml', 7], ['api-endpoint-description', 'specs/stock.yaml', 7]], scan('sp-api', project))
    }

    @Test
    void apiFixAddsTheDescriptionOnDisk() {
        File project = StandIns.project(['orders.raml': RAML])
        scan('sp-api-fix', project, [fixAllIssues: 'true'])
        // SnakeYAML reads the RAML header as a YAML comment, so the fixed file loads as a plain
        // map keyed by the resource paths.
        def spec = new org.yaml.snakeyaml.Yaml().load(new File(project, 'orders.raml').text)
        assertEquals('To be described', spec['/customers'].description)
        assertEquals('All orders', spec['/orders'].description)
    }

    @Test
    void apiManagementPolicyWithoutRateLimitIsReported() {
        File project = StandIns.project([
                'apis/orders/policy.xml': '<policies>\n  <inbound>\n    <base />\n  </inbound>\n  <outbound />\n</policies>\n',
                'apis/stock/policy.xml' : '<policies>\n  <inbound>\n    <rate-limit calls="10" renewal-period="60" />\n  </inbound>\n</policies>\n'])
        assertEquals([['apim-rate-limit', 'apis/orders/policy.xml', 2]], scan('sp-apim', project))
    }

    @Test
    void aSinglePolicyIsCheckedAgainstTheApiManagementBuiltInRules() {
        def rateLimit = StandIns.SERVICE.find('rules', 'apim-rate-limit')
        APIManagementConstants.API_MGMT_BUILT_IN_RULES['built-in-rate-limit'] = new Rule([ruleKey: 'built-in-rate-limit', ruleDef: rateLimit.ruleDef, implementationType: 'javascript'], 'javascript')
        try {
            def analysis = new IZAPIManagementScanner([new Rule([ruleKey: 'built-in-rate-limit'], 'javascript')], new ScanRequest())
                    .scanPolicyXml('<policies>\n  <inbound>\n    <base />\n  </inbound>\n</policies>\n', 'orders.xml')
            assertEquals([['built-in-rate-limit', 2]], analysis.scanResults['orders.xml'].collect { [it.rule.ruleKey, it.lineNumber] })
        } finally {
            APIManagementConstants.API_MGMT_BUILT_IN_RULES.remove('built-in-rate-limit')
        }
    }

    @Test
    void logicAppHttpActionWithoutRetryIsReported() {
        File project = StandIns.project(['orders/workflow.json': '''{
  "definition": {
    "actions": {
      "Notify": {
        "type": "Http",
        "inputs": { "method": "POST", "uri": "https://hooks.local/notify" }
      },
      "Store": {
        "type": "Http",
        "inputs": { "method": "PUT", "uri": "https://store.local", "retryPolicy": { "type": "fixed" } }
      }
    }
  },
  "kind": "Stateful"
}
'''])
        assertEquals([['logic-http-retry', 'orders/workflow.json', 4]], scan('sp-logic', project))
        String steps = '{\n  "steps": [\n    {\n      "name": "a"\n    },\n    {\n      "name": "b"\n    }\n  ]\n}'
        // The index maps each property path to its 1-based line: steps on 2 and the two names on 4
        // and 7. Because map equality is exact, the array elements themselves must get no entry of
        // their own.
        assertEquals([steps: 2, 'steps[0].name': 4, 'steps[1].name': 7], JsonPathLocator.index(new groovy.json.JsonSlurper().parseText(steps), steps.readLines()))
    }

    @Test
    void oicInvokeWithoutDescriptionIsReported() {
        File project = StandIns.project(['ics/project.xml': '<project>\n  <invoke name="a" description="Fetch"/>\n  <invoke name="b"/>\n</project>\n'])
        assertEquals([['oic-invoke-description', 'ics/project.xml', 3]], scan('sp-oic', project))
    }

    @Test
    void wso2LogWithoutCategoryIsReportedAndFixed() {
        String api = '<api xmlns="http://ws.apache.org/ns/synapse" name="orders" context="/orders">\n  <resource methods="GET">\n    <inSequence>\n      <log level="full"/>\n    </inSequence>\n  </resource>\n</api>\n'
        File project = StandIns.project(['orders/artifact.xml': '<artifacts/>', 'orders/src/main/synapse-config/api/orders.xml': api])
        assertEquals([['wso2-log-category', 'orders/src/main/synapse-config/api/orders.xml', 4]], scan('sp-wso2', project))
        scan('sp-wso2-fix', project, [fixAllIssues: 'true'])
        def xml = new groovy.xml.XmlSlurper().parse(new File(project, 'orders/src/main/synapse-config/api/orders.xml'))
        assertEquals('INFO', xml.resource.inSequence.log.@category.text())
    }

    @Test
    void csharpEmptyCatchBlocksAreReportedAcrossFiles() {
        File project = StandIns.project([
                'Shop.csproj'       : '<Project Sdk="Microsoft.NET.Sdk"/>',
                'Orders/Order.cs'   : 'namespace Shop.Orders {\n  public class Order {\n    public void Save() {\n      try { Write(); }\n      catch (IOException e) { }\n    }\n  }\n}\n',
                'Orders/Customer.cs': 'using System;\nclass Customer {\n  void Load() {\n    try { Read(); } catch { Log(); }\n    try { Read(); }\n    catch { }\n  }\n}\n'])
        assertEquals([['csharp-empty-catch', 'Orders/Customer.cs', 6], ['csharp-empty-catch', 'Orders/Order.cs', 5]], scan('sp-csharp', project))
    }
}
