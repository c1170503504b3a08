/*
 * Holds host, credentials, project and cookie details for a Sonar call; the constructor routes
 * host through normalizeHost, and getHeaderCookie flattens the cookies into one header string.
 */
package com.obmevan.analyzer.core.dto

class SonarRequest extends Request {

    String host
    String authentication
    String language
    String organization
    String platformType
    String projectKey
    String authHeader
    Map<String,String> cookies

    String keys

    SonarRequest(String host, String authentication) {
        this.host = normalizeHost(host)
        this.authentication = authentication
    }

    def getHeaderCookie() {
        def cookie = ''
        if (cookies) {
            // Entries follow the map's iteration order, so [a:'1', b:'2'] gives 'a=1;b=2;', while
            // null or empty cookies give ''.
            cookies.each { key, value ->
                cookie = cookie + "${key}=${value};"
            }
        }
        return cookie
    }

}
