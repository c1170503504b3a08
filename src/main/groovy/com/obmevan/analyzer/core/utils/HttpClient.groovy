/*
 * Sends HTTP requests that createPostRequest or createGetRequest build and that setAuthentication
 * or setCookie add headers to. Each request goes through a new client. The client's proxy comes
 * from -D options in the SONAR_RUNNER_OPTS or SONAR_SCANNER_OPTS environment variable, and its TLS
 * socket factory trusts the JVM's default certificates. execute returns the response body as text
 * and executeRequest returns the raw response; both log failures instead of throwing them.
 */
package com.obmevan.analyzer.core.utils

import java.security.KeyStore
import java.security.SecureRandom
import java.nio.charset.StandardCharsets

import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

import org.apache.commons.codec.binary.Base64
import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.HttpEntity
import org.apache.hc.core5.http.HttpHeaders
import org.apache.hc.core5.http.HttpHost
import org.apache.hc.core5.http.config.Registry
import org.apache.hc.core5.http.config.RegistryBuilder
import org.apache.hc.core5.http.io.entity.ByteArrayEntity
import org.apache.hc.core5.http.io.entity.EntityUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class HttpClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClient.class)
    private static final String ERROR_PROCESSING_MSG = "Error processing HTTP request"
    private static final String NON_PROXY_HOSTS_STR = "http.nonProxyHosts"
    private static final String HTTPS_PROXY_PORT_STR = "https.proxyPort"
    private static final String HTTPS_PROXY_HOST_STR = "https.proxyHost"
    private static final String HTTP_PROXY_HOST_STR  = "http.proxyHost"
    private static final String HTTP_STR = "http"
    private static final String HTTPS_STR = "https"

    /**
     * Any failure, from a bad proxy port to an unreachable host or a response without a body,
     * leaves the result as "{}", so callers get a string rather than an exception.
     */
    static def execute(HttpUriRequestBase httpRequestBase) {
        String result = "{}"

        try {
            CloseableHttpResponse response = getHttpResponse(httpRequestBase)
            result = EntityUtils.toString(response.getEntity())
        } catch(Exception e) {
            LOGGER.error(ERROR_PROCESSING_MSG, e)
        }

        return result
    }

    /**
     * Returns the response itself, or null when building or sending the request throws, so callers
     * must check for null before reading it.
     */
    static def executeRequest(HttpUriRequestBase httpRequestBase) {
        def response = null

        try {
            response = getHttpResponse(httpRequestBase)
        } catch(Exception e) {
            LOGGER.error(ERROR_PROCESSING_MSG, e)
        }

        return response
    }

    /**
     * Every call builds a fresh client, pooling connection manager and TLS registry. The proxy is
     * set only when the scanner options name one that applies to this request's host.
     */
    static CloseableHttpResponse getHttpResponse(HttpUriRequestBase httpRequestBase) {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                .useSystemProperties()

        HttpHost proxy = getProxy(httpRequestBase)

        if (proxy != null) {
            httpClientBuilder.setProxy(proxy)
        }

        CloseableHttpClient httpclient = httpClientBuilder
                .setConnectionManager(new PoolingHttpClientConnectionManager(getRegistry()))
                .build()

        return httpclient.execute(httpRequestBase)
    }

    /**
     * Parses JVM-style options. For example, "-Xmx512m -Dhttps.proxyHost=h -Dhttps.proxyPort=8080"
     * splits on "-D" into "-Xmx512m", "https.proxyHost=h" and "https.proxyPort=8080". The first
     * has no "=" and is dropped, which gives proxy h:8080. Null options give no proxy.
     */
    static def setProxy(String options, String host) {
        Map properties = [:]

        if (options != null) {
            for (String option in options.split("-D")) {
                option = option.trim()
                if(!option.isEmpty() && option.length() > 2) {
                    String[] property = option.split("=")
                    // options without a value (e.g. -Xmx512m) are not system properties
                    if (property.length > 1) {
                        properties.put(property[0], property[1])
                    }
                }
            }

            if (properties.containsKey(NON_PROXY_HOSTS_STR)) {
                // Hosts are compared for exact equality, with no wildcard matching. For example,
                // "localhost|h2" with host "h2" returns null, so the request goes direct.
                def nonProxyHosts = properties.get(NON_PROXY_HOSTS_STR).split("\\|")

                Boolean hasNonProxyApi = false

                nonProxyHosts.each {
                    if (it == host) {
                        hasNonProxyApi = true
                        return true
                    }
                }

                if (hasNonProxyApi) {
                    return null
                }
            }

            // The https proxy wins over the http one whenever both are given, whatever the
            // request's scheme. A non-numeric port makes Integer.valueOf throw, and the exception
            // reaches the callers' catch blocks.
            if (properties.containsKey(HTTPS_PROXY_HOST_STR)) {
                // the proxy for https targets is still spoken to in plain HTTP (CONNECT)
                String port = properties.getOrDefault(HTTPS_PROXY_PORT_STR, "443")
                return new HttpHost(HTTP_STR, properties.get(HTTPS_PROXY_HOST_STR), Integer.valueOf(port))
            } else if (properties.containsKey(HTTP_PROXY_HOST_STR)) {
                String port = properties.getOrDefault("http.proxyPort", "80")
                return new HttpHost(HTTP_STR, properties.get(HTTP_PROXY_HOST_STR), Integer.valueOf(port))
            }
        }

        return null
    }

    static HttpPost createPostRequest(String url, String content) {
        HttpPost httpPost = new HttpPost(url)

        // JSON body is sent encoded as UTF-8
        HttpEntity entity = new ByteArrayEntity(content.getBytes("UTF-8"), ContentType.APPLICATION_JSON)
        httpPost.setEntity(entity)

        return httpPost
    }

    static HttpGet createGetRequest(String url) {
        return new HttpGet(url)
    }

    /**
     * The string is Base64-encoded as given, so it must already be in the user:password form that
     * Basic authentication expects. A null or empty string adds no header.
     */
    static def setAuthentication(HttpUriRequestBase httpRequestBase, String authentication) {
        if(authentication) {
            byte[] encodedAuth = Base64.encodeBase64(
                    authentication.getBytes(StandardCharsets.ISO_8859_1))
            String authHeader = "Basic " + new String(encodedAuth)
            return httpRequestBase.setHeader(HttpHeaders.AUTHORIZATION, authHeader)
        }

        return null
    }

    /**
     * The cookie string is sent as given and replaces any Cookie header already set on the
     * request.
     */
    static def setCookie(HttpUriRequestBase httpRequestBase, String cookie) {
        if(cookie) {
            return httpRequestBase.setHeader("Cookie", cookie)
        }

        return null
    }

    private static Registry getRegistry() {
        // Server certificates are checked against the JVM's trust store (javax.net.ssl.trustStore)
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init((KeyStore) null)

        SSLContext ctx = SSLContext.getInstance("TLS")
        TrustManager[] trustManager = trustManagerFactory.getTrustManagers()
        // The empty key manager array means no client certificate is offered during the handshake.
        ctx.init([] as KeyManager[], trustManager, new SecureRandom())
        // and the host name against the certificate
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(ctx)

        return RegistryBuilder.create()
                .register(HTTP_STR, PlainConnectionSocketFactory.getSocketFactory())
                .register(HTTPS_STR, sslSocketFactory)
                .build()
    }

    private static HttpHost getProxy(HttpUriRequestBase httpRequestBase) {
        // SONAR_RUNNER_OPTS is read first, and SONAR_SCANNER_OPTS is read only when it is unset.
        // The proxy is decided per target host, which is taken from the request URI.
        String options = System.getenv("SONAR_RUNNER_OPTS")

        if (options == null) {
            options = System.getenv("SONAR_SCANNER_OPTS")
        }

        return setProxy(options, httpRequestBase.getUri().getHost())
    }
}
