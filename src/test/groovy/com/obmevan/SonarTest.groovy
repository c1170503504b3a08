package com.obmevan

import com.obmevan.analyzer.core.dto.RuleSyncRequest
import com.obmevan.analyzer.core.dto.SonarRequest
import com.obmevan.analyzer.core.license.License
import com.obmevan.analyzer.core.license.LicenseRequest
import com.obmevan.analyzer.core.license.SonarProjects
import com.obmevan.analyzer.core.rules.RulesLoader
import com.obmevan.analyzer.core.rules.SonarServerUtil
import com.obmevan.analyzer.core.utils.HttpClient
import org.junit.jupiter.api.Test
import stubs.sonar.SonarServer

import static org.junit.jupiter.api.Assertions.*

/** The analyzer core SonarQube and licence calls against the SonarQube stand-in. */
class SonarTest {
    static final SonarServer SONAR = new SonarServer(new File('stubs/sonar/data.json')).start(0)
    static final String HOST = "http://localhost:${SONAR.server.address.port}/"
    static final String TOKEN = 'squ_local:'

    // Each entry is set as a property through Groovy's subscript, so a key that SonarRequest does
    // not declare fails with MissingPropertyException.
    static SonarRequest sonarRequest(Map values = [:]) {
        SonarRequest request = new SonarRequest(HOST, TOKEN)
        values.each { k, v -> request[k] = v }
        return request
    }

    @Test
    void rulesSyncPagesThroughTheActiveRulesOfAProfileWithCleanCodeSeverities() {
        def request = new RuleSyncRequest('mule-default', HOST, TOKEN)
        request.language = 'mule'
        assertEquals(200, RulesLoader.validateConnection(request).code)
        def profiles = RulesLoader.getQualityProfiles(request)
        // With no platform type, both profiles are listed and mule-default is the default. Once
        // PAAS and organization acme are set on the same request, only acme-mule comes back, so
        // these steps depend on their order.
        assertEquals([['mule-default', 'mule-strict'], 'mule-default'], [profiles.allKeys, profiles.default.key])
        request.platformType = 'PAAS'
        request.organization = 'acme'
        assertEquals(['acme-mule'], RulesLoader.getQualityProfiles(request).allKeys)

        // With a page size of 2, the three expected rules span two pages, so the loader must go
        // past the first page. The clean code flag is expected to yield the LOW, HIGH and MEDIUM
        // severities asserted below.
        request.pageSize = 2
        request.isCleanCodeEnabled = true
        def rules = RulesLoader.getRulesFromServer(request)
        assertEquals([['flow-name', 'LOW'], ['http-listener-tls', 'HIGH'], ['logger-category', 'MEDIUM']], rules.collect { [it.ruleKey, it.severity] })
        assertEquals('configs.listeners.every { it.tls }', rules[1].ruleDef)
    }

    @Test
    void pluginSettingsAndTheUsersOrganizationsAreRead() {
        // The unset key has no value on the server, so it is left out of the map rather than
        // mapped to null.
        def settings = SonarServerUtil.getPluginSettings(sonarRequest(keys: 'sonar.falcon.mule.file.suffixes,sonar.falcon.mule.exclusions,unset'))
        assertEquals(['sonar.falcon.mule.file.suffixes': '.xml', 'sonar.falcon.mule.exclusions': '**/test/**,**/target/**'], settings)
        assertEquals([acme: 'Acme'], SonarServerUtil.getOrganizations(sonarRequest()))
    }

    @Test
    void projectsAreLookedUpByLanguageOrganizationKeyAndVisibility() {
        def request = sonarRequest(language: 'mule', organization: 'acme', projectKey: 'orders')
        assertEquals(['orders', 'payments'], SonarProjects.getPrivateProjects(request))
        // orders is a private mule project and 4 projects are counted for this request. catalog is
        // public, and orders-web is neither found nor of the mule language.
        assertEquals([true, false, true, 4], [SonarProjects.hasProject(request), SonarProjects.isPublicProject(request),
                                               SonarProjects.validateProjectLanguage(request), SonarProjects.getTotalProjects(request)])
        request.projectKey = 'catalog'
        assertTrue(SonarProjects.isPublicProject(request))
        request.projectKey = 'orders-web'
        assertEquals([false, false], [SonarProjects.hasProject(request), SonarProjects.validateProjectLanguage(request)])
    }

    @Test
    void theLicenceServerRefusesEveryModule() {
        def licenceRequest = new LicenseRequest('PREMISE', HOST)
        licenceRequest.emailId = 'dev@acme.test'
        licenceRequest.businessKey = 'acme'
        licenceRequest.projectKey = 'orders'
        assertEquals([:], License.getLicenseModules(licenceRequest))

        Map request = [platformType: 'PAAS', organization: 'acme', host: HOST, emailId: 'dev@acme.test', projectKey: 'orders', licenseModule: 'falcon_scan_mule']
        // Both licence paths refuse. The map form gives false, and SonarProjects reports no valid
        // licence, no modules and the project limit exceeded.
        assertFalse(License.validateLicense(request))
        def response = SonarProjects.validateLicense(sonarRequest(language: 'mule', organization: 'acme', projectKey: 'orders'), request, 'falcon_scan_mule')
        assertEquals([false, null, true], [response.licenseValid, response.modules, response.projectsExceeded])
    }

    @Test
    void callsWithoutATokenAreRefused() {
        assertEquals(401, RulesLoader.validateConnection(new RuleSyncRequest('mule-default', HOST, null)).code)
        def request = new SonarRequest(HOST, 'unknown-token:')
        request.keys = 'sonar.falcon.mule.file.suffixes'
        request.language = 'mule'
        // With an unknown token, these calls give an empty map and 0 rather than throwing.
        assertEquals([[:], 0], [SonarServerUtil.getPluginSettings(request), SonarProjects.getTotalProjects(request)])
    }

    @Test
    void scannerOptionsNameAPlainProxyUnlessTheServerIsExcluded() {
        String options = '-Xmx512m -Dhttps.proxyHost=proxy.local -Dhttps.proxyPort=3128 -Dhttp.nonProxyHosts=localhost|sonar.local'
        assertEquals('http://proxy.local:3128', HttpClient.setProxy(options, 'sonar.example').toURI())
        assertNull(HttpClient.setProxy(options, 'sonar.local'))
    }
}
