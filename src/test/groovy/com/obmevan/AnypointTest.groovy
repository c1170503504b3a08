/*
 * Exercises the agent job's Anypoint calls against a local AnypointServer loaded from data.json:
 * access tokens and credential checks, proxy routing, runtime application details for each
 * application type, and Exchange asset details. The server starts once for the class on a free
 * port, and the static block points the http proxy at it, so plain-http calls in every test go
 * through it. A test that needs other routing swaps the settings with withProxySettings, which
 * also resets HttpClient.httpProxy before and after its call. All tests share the JVM's system
 * properties, so that restore keeps later tests on the class-wide proxy.
 */
package com.obmevan

import com.obmevan.agent.job.util.auth.AccessToken
import com.obmevan.agent.job.util.client.HttpClient
import com.obmevan.agent.job.util.services.JobAPIService
import com.sun.net.httpserver.HttpServer
import org.apache.hc.client5.http.classic.methods.HttpGet
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.dto.RTMApplicationTypes
import com.obmevan.agent.job.util.services.AnypointService
import org.junit.jupiter.api.Test
import stubs.anypoint.AnypointServer

import static org.junit.jupiter.api.Assertions.*

/** The agent job Anypoint calls through the proxy setting, against the Anypoint Platform stand-in. */
class AnypointTest {
    // start(0) takes a free port, and the static block below reads ANYPOINT.port, so this field
    // has to stay above that block to be set first.
    static final AnypointServer ANYPOINT = new AnypointServer(new File('stubs/anypoint/data.json')).start(0)
    static {
        System.setProperty('http.proxyHost', 'localhost')
        System.setProperty('http.proxyPort', ANYPOINT.port as String)
    }

    // Puts the client id and the given secret under AccessToken's keys and sets the organization
    // and environment ext ids; passing another secret gives the context that the 401 test expects
    // to be refused.
    static Context context(String secret = 'anypoint-secret') {
        Context context = StandIns.context((AccessToken.CLIENT_ID_KEY): 'anypoint-client', (AccessToken.CLIENT_SECRET_KEY): secret)
        context.organization.extId = 'org-acme'
        context.environment.extId = 'env-prod'
        return context
    }

    // Runs the call with the given proxy settings in place of the class's, then puts those back.
    static void withProxySettings(Map settings, Closure call) {
        // Saves the https pair and nonProxyHosts too, although the class never sets them, so that
        // any of them a call sets are cleared again afterwards.
        Map saved = ['http.proxyHost', 'http.proxyPort', 'https.proxyHost', 'https.proxyPort', 'http.nonProxyHosts'].collectEntries { [it, System.getProperty(it)] }
        saved.keySet().each { System.clearProperty(it) }
        settings.each { k, v -> System.setProperty(k, v as String) }
        // The field is reset here and again after the call, so the proxy held by HttpClient does
        // not carry settings from one block into the next.
        HttpClient.httpProxy = null
        try {
            call()
        } finally {
            // A property that had no value before is cleared instead of set, because
            // System.setProperty rejects a null value.
            saved.each { k, v -> v == null ? System.clearProperty(k) : System.setProperty(k, v) }
            HttpClient.httpProxy = null
        }
    }

    @Test
    void proxySettingsReachThePlatformAndListedHostsBypassTheProxy() {
        // Only the https pair points at the local server here, with the http properties cleared by
        // withProxySettings, so the non-empty token has to come through the https setting.
        withProxySettings(['https.proxyHost': 'localhost', 'https.proxyPort': ANYPOINT.port]) {
            assertFalse(AccessToken.getAccessToken(context()).isEmpty())
        }
        // Port 1 makes the http proxy unreachable, so the job type lookup can only succeed if
        // localhost, listed in nonProxyHosts, is called directly.
        withProxySettings(['http.proxyHost': 'localhost', 'http.proxyPort': 1, 'http.nonProxyHosts': 'localhost|*.internal']) {
            assertEquals('anypoint-client', JobAPIService.getJobType('1005', StandIns.context()).clientId)
        }
        // A server that answers every path with 204 and no body (length -1) checks that
        // HttpClient.execute returns that status with a null response.
        HttpServer noContent = HttpServer.create(new InetSocketAddress('localhost', 0), 0)
        noContent.createContext('/') { it.sendResponseHeaders(204, -1); it.close() }
        noContent.start()
        try {
            def response = HttpClient.execute(new HttpGet("http://localhost:${noContent.address.port}/"))
            assertEquals([204, null], [response.statusCode, response.response])
        } finally {
            noContent.stop(0)
        }
    }

    @Test
    void tokensAreIssuedOnlyForKnownClientsAndCredentialsComeFromTheJobType() {
        // The wrong secret is expected to raise an exception whose message carries the 401 status,
        // while the right one yields a non-empty token.
        def refused = assertThrows(Exception) { AccessToken.getAccessToken(context('wrong-secret')) }
        assertTrue(refused.message.contains('Status Code::401'))
        assertFalse(AccessToken.getAccessToken(context()).isEmpty())

        // This context is built without the client id and secret used above; validateCredentials
        // is expected to return a running job type that can run and to put the job type's client
        // id into the context, after which AccessToken.get succeeds.
        def context = StandIns.context()
        def agentJobType = AccessToken.validateCredentials(context)
        assertEquals([true, 'RUNNING', 'anypoint-client'], [agentJobType.canRun, agentJobType.status, context.get(AccessToken.CLIENT_ID_KEY)])
        assertNotNull(AccessToken.get(context))
    }

    @Test
    void runtimeApplicationDetailsAreReadForEachTypeAndMissingSchedulesFallBack() {
        // CloudHub details carry status, scheduler names and the app type, and an unknown
        // application still gets an empty scheduler list.
        def cloudHub = AnypointService.getRuntimeApplicationDetails(RTMApplicationTypes.CLOUDHUB, context(), [extId: 'orders-api'])
        assertEquals(['STARTED', ['syncOrders'], 'CLOUDHUB'], [cloudHub.APPLICATION.status, cloudHub.SCHEDULERS*.name, cloudHub.APP_TYPE])
        assertEquals([], AnypointService.getRuntimeApplicationDetails(RTMApplicationTypes.CLOUDHUB, context(), [extId: 'unknown']).SCHEDULERS)

        // CloudHub 2.0 and RTF return schedulers as a paged object with items and total, and an
        // unknown RTF deployment falls back to an empty map, unlike CloudHub's empty list.
        def cloudHub2 = AnypointService.getRuntimeApplicationDetails(RTMApplicationTypes.CLOUDHUB2_0, context(), [extId: 'dep-payments'])
        assertEquals(['payments-api', ['settlePayments']], [cloudHub2.APPLICATION.name, cloudHub2.SCHEDULERS.items*.name])
        def rtf = AnypointService.getRuntimeApplicationDetails(RTMApplicationTypes.RTF, context(), [extId: 'dep-ledger'])
        assertEquals(['rtf-cluster-1', 0], [rtf.APPLICATION.target.targetId, rtf.SCHEDULERS.total])
        assertEquals([:], AnypointService.getRuntimeApplicationDetails(RTMApplicationTypes.RTF, context(), [extId: 'unknown']).SCHEDULERS)

        // Server applications get no SCHEDULERS key at all.
        def server = AnypointService.getRuntimeApplicationDetails(RTMApplicationTypes.SERVER, context(), [extId: '4711'])
        assertEquals(['inventory-api', false], [server.APPLICATION.data.name, server.containsKey('SCHEDULERS')])
    }

    @Test
    void exchangeAssetDetailsPairTheAssetWithItsPortalPages() {
        // The colon-separated ext id selects the asset, and the asset's name, type, categories and
        // instances and the portal page paths are checked together.
        def details = AnypointService.getExchangeAssetDetails(context(), [extId: 'org-acme:orders-api:1.0.0'])
        def asset = details.APPLICATION.data.asset
        assertEquals(['Orders API', 'rest-api', [[key: 'Domain', value: ['Sales']]], [[id: 'inst-1']]], [asset.name, asset.type, asset.categories, asset.instances])
        assertEquals(['home', 'getting-started'], details.PORTAL_PAGES*.pagePath)
    }
}
