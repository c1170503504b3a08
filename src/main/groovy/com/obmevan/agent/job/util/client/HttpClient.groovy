/*
 * Builds Apache HttpClient 5 classic clients and sends requests through them, using a proxy read
 * from JVM system properties. Each call to getClosableHttpClient makes a new client with its own
 * basic connection manager, but the socket factory registry and the proxy host are built once and
 * kept in static fields. isServerReachable probes a URL for a 200 status. execute sends a request,
 * sleeps and recurses on 429 while retries remain, and otherwise returns the body and status.
 */
package com.obmevan.agent.job.util.client

import com.obmevan.agent.job.util.dto.HttpClientResponse
import groovy.util.logging.Slf4j

import java.time.Instant

import javax.net.ssl.SSLContext

import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder
import org.apache.hc.client5.http.impl.classic.HttpClients
import org.apache.hc.client5.http.impl.io.BasicHttpClientConnectionManager
import org.apache.hc.client5.http.impl.routing.DefaultProxyRoutePlanner
import org.apache.hc.client5.http.socket.ConnectionSocketFactory
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory
import org.apache.hc.core5.http.HttpHost
import org.apache.hc.core5.http.config.Registry
import org.apache.hc.core5.http.config.RegistryBuilder
import org.apache.hc.core5.http.io.entity.EntityUtils
import org.apache.hc.core5.http.protocol.HttpContext
import org.apache.hc.core5.ssl.SSLContexts

@Slf4j
class HttpClient {
    /**
     * Fallback wait for a 429 when the reset header is missing, unparsable or outside 0 to 500
     * seconds.
     */
    private static final int DEFAULT_RETRY_WAIT_TIME_SEC = 300
    private static final int HTTP_429 = 429

    private static final String HTTPS_PROXY_HOST = "https.proxyHost"

    private static final String HTTPS_KEY = "https"
    private static final String HTTP_KEY = "http"

    // Singleton members
    private static Registry<ConnectionSocketFactory> socketFactoryRegistry
    /**
     * Only a found proxy is cached, so with no proxy the system properties are read again on every
     * client build.
     */
    private static HttpHost httpProxy

    static CloseableHttpClient getClosableHttpClient() {
        // A basic manager holds a single connection, which suits clients that are closed after one
        // request.
        BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(getSocketFactory())
        HttpClientBuilder httpClientBuilder = HttpClients.custom()
        HttpHost httpHost = getProxySettings()
        // With no proxy, httpHost is null and setProxy(null) leaves the client connecting
        // directly.
        if (httpHost) {
            // Targets listed in http.nonProxyHosts are reached directly.
            httpClientBuilder.setRoutePlanner(new DefaultProxyRoutePlanner(httpHost) {
                @Override
                protected HttpHost determineProxy(HttpHost target, HttpContext context) {
                    return isNonProxyHost(target.hostName) ? null : super.determineProxy(target, context)
                }
            })
        }
        return httpClientBuilder.setProxy(httpHost)
                .setConnectionManager(connectionManager)
                .build()
    }

    static Registry<ConnectionSocketFactory> getSocketFactory() {
        // Return if already present
        if (socketFactoryRegistry) {
            return socketFactoryRegistry
        }

        // Default TLS context, registered under "https" next to a plain socket factory for "http".
        SSLContext sslContext = SSLContexts.createDefault()
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext)

        // Set the singleton
        socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register(HTTPS_KEY  , sslsf)
                .register(HTTP_KEY, new PlainConnectionSocketFactory())
                .build()
        return socketFactoryRegistry
    }

    static HttpHost getProxySettings() {
        // Return if already present
        if (httpProxy) {
            return httpProxy
        }

        // The HTTPS proxy host takes precedence over the HTTP one.
        String proxyHost = System.getProperty(HTTPS_PROXY_HOST) ?: System.getProperty("http.proxyHost")
        // If proxy is empty
        if (!proxyHost) {
            return null
        }

        // Current proxy is set to exceptions
        if (isNonProxyHost(proxyHost)) {
            return null
        }

        // Groovy truth: any non-empty https.proxyHost value makes this true.
        boolean isHttps = System.getProperty(HTTPS_PROXY_HOST)
        // The proxy for https targets is still spoken to in plain HTTP (CONNECT)
        if (isHttps) {
            // A non-numeric port property makes Integer.valueOf throw NumberFormatException.
            httpProxy = new HttpHost(HTTP_KEY, proxyHost, Integer.valueOf(System.getProperty("https.proxyPort", "443")))
        } else {
            httpProxy = new HttpHost(HTTP_KEY, proxyHost, Integer.valueOf(System.getProperty("http.proxyPort" ,"80")))
        }
        return httpProxy
    }

    // http.nonProxyHosts is a |-separated list of host names in which * stands for any text.
    static boolean isNonProxyHost(String host) {
        String nonProxyHosts = System.getProperty("http.nonProxyHosts")
        return nonProxyHosts && host.matches(nonProxyHosts.replace('.', '\\.').replace('*', '.*'))
    }

    static boolean isServerReachable(String url) {
        try (CloseableHttpClient httpClient = getClosableHttpClient()) {
            HttpGet httpGet = new HttpGet(url)
            httpGet.setHeader("Accept", "text/html,application/xhtml+xml,application/json")
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                // Only exactly 200 counts; any other status logs the body and returns false.
                if (response.getCode() == 200) {
                    return true
                }
                log.error("Server is not reachable. Return Code" + response.getCode())
                log.error(EntityUtils.toString(response.getEntity()))
            }
        }
        catch (Exception e) {
            // Connection failures and malformed URLs end up here and give false.
            log.error("Error connecting to server", e)
        }
        return false
    }

    /**
     * The default retryCount of 2 allows up to three attempts in total.
     */
    static HttpClientResponse execute(HttpUriRequestBase httpUriRequestBase, int retryCount = 2) {
        log.debug("Executing http request")
        try (CloseableHttpClient httpClient = getClosableHttpClient()) {
            try (CloseableHttpResponse response = httpClient.execute(httpUriRequestBase)) {
                // With no retries left, the 429 falls through and is returned like any other
                // response.
                if (response.getCode() == HTTP_429 && retryCount <= 0) {
                    log.error("Retry count exceeded for status code 429")
                }

                if (response.getCode() == HTTP_429 && retryCount > 0) {

                    log.warn("Received response code " + response.getCode())
                    long waitTime = DEFAULT_RETRY_WAIT_TIME_SEC

                    try {
                        // Get wait time from headers
                        if (response.getHeaders().length) {
                            def rateLimitHeader = response.getHeaders().find {
                                it.name.equalsIgnoreCase("x-ratelimit-reset")
                            }
                            if (rateLimitHeader && rateLimitHeader.value) {
                                // The header holds an epoch second; e.g. reset 1000 at now 880
                                // waits 120 seconds. A non-numeric value throws, is caught, and
                                // keeps the default.
                                waitTime = Long.valueOf(rateLimitHeader.value) - Instant.now().getEpochSecond()
                            }
                            // Sanity Check and set default
                            if (waitTime > 500 || waitTime < 0) {
                                waitTime = DEFAULT_RETRY_WAIT_TIME_SEC
                            }
                        }
                    }
                    catch (Exception e) {
                        log.error("Error calculating for retry interval", e)
                    }

                    retryCount--
                    log.warn("Waiting for " + waitTime + " seconds before executing the next request")
                    // Blocks the calling thread while the current client and response stay open,
                    // since the recursion happens inside both try blocks.
                    Thread.sleep(waitTime * 1000)
                    // Re-sends the same request object on a new client; in this static method,
                    // this refers to the class.
                    return this.execute(httpUriRequestBase, retryCount)
                }

                // The body is read fully into a string before the response is closed; a response
                // without a body, such as 204, gives null.
                return HttpClientResponse.builder()
                        .response(response.getEntity() ? EntityUtils.toString(response.getEntity()) : null)
                        .statusCode(response.getCode())
                        .build()
            }
        }
    }
}
