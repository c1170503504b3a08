/*
 * Obtains an OAuth2 client-credentials access token for the Anypoint platform by posting the
 * Context's client id and secret as a URL-encoded form, and keeps it in a shared static expiring
 * cache. get reads the cache and calls the synchronized updateToken only on a miss; updateToken
 * stores the token with a lifetime taken from the response's expires_in and records the absolute
 * expiry that get checks. setCredentials and validateCredentials fill the Context credentials from
 * system properties or a job-type lookup, and validateCredentials also fetches a token to report
 * the outcome as an AgentJobType.
 */
package com.obmevan.agent.job.util.auth

import com.obmevan.agent.job.util.client.HttpClient
import com.obmevan.agent.job.util.dto.AgentJobType
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.dto.HttpClientResponse
import com.obmevan.agent.job.util.services.JobAPIService
import com.obmevan.agent.job.util.util.Constants

import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j

import java.nio.charset.Charset

import org.apache.commons.collections4.map.PassiveExpiringMap
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity
import org.apache.hc.core5.http.message.BasicNameValuePair

@Slf4j
class AccessToken {

    static final String TOKEN_KEY            = 'token'
    static final String CLIENT_ID_KEY        = 'anypointClientId'
    static final String CLIENT_SECRET_KEY    = 'anypointClientSecret'
    static final String CLIENT_ID            = 'client_id'
    static final String CLIENT_SECRET        = 'client_secret'
    static final String GRANT_TYPE           = 'grant_type'
    static final String CLIENT_CREDS         = 'client_credentials'
    static final String UTF_8                = 'UTF-8'
    static final String AP_CLIENT_ID_KEY     = 'app.anypoint.client.id'
    static final String AP_CLIENT_SECRET_KEY = 'app.anypoint.client.secret'
    static final String AUTH_TOKEN_URL       = 'https://anypoint.mulesoft.com/accounts/api/v2/oauth2/token'
    /**
     * Serves both as the cache's initial one-second lifetime and as the seconds-to-milliseconds
     * factor for expires_in, so expires_in 3600 becomes 3,600,000 ms.
     */
    static final Long EXPIRY_MS              = 1000 // 1000 milli second
    static final Integer SUCCESS_CODE        = 200

    static PassiveExpiringMap<String, Integer> ACCESS_TOKEN_CACHE = new PassiveExpiringMap<>(EXPIRY_MS)

    /**
     * Wall-clock milliseconds at which the cached token lapses; 0 until the first successful
     * fetch, and get's truthiness check treats 0 as no token yet.
     */
    static Long TOKEN_EXPIRY_MILLIS = 0

    static String get(Context context) {

        // If the token expires within the next 1 to 10 ms, sleep 15 seconds so the cache entry is
        // gone and a refresh follows instead of handing out a token about to lapse; for example,
        // expiry at now plus 5 ms gives diff 5 and waits.
        long diff = TOKEN_EXPIRY_MILLIS - new Date().getTime()
        if (TOKEN_EXPIRY_MILLIS && diff > 0 && diff <= 10) {
            Thread.sleep(15000)
        }

        // The cache drops expired entries on read, so it is read under the lock updateToken holds.
        synchronized (AccessToken) {
            if (ACCESS_TOKEN_CACHE.get(TOKEN_KEY)) {
                return ACCESS_TOKEN_CACHE.get(TOKEN_KEY)
            }

            updateToken(context)
            return ACCESS_TOKEN_CACHE.get(TOKEN_KEY)
        }
    }

    synchronized static void updateToken(Context context) {

        // Re-check under the lock, since a thread that held it first may already have stored a
        // token.
        if (ACCESS_TOKEN_CACHE.get(TOKEN_KEY)) {
            return
        }
        String clientId     = context.get(CLIENT_ID_KEY)
        String clientSecret = context.get(CLIENT_SECRET_KEY)
        List formparams = []
        formparams.add(new BasicNameValuePair(CLIENT_ID, clientId))
        formparams.add(new BasicNameValuePair(CLIENT_SECRET, clientSecret))
        formparams.add(new BasicNameValuePair(GRANT_TYPE, CLIENT_CREDS))
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, Charset.forName(UTF_8))
        HttpPost httpPost = new HttpPost(AUTH_TOKEN_URL)
        httpPost.setEntity(entity)
        HttpClientResponse serviceResponse = HttpClient.execute(httpPost)
        if (serviceResponse.statusCode == SUCCESS_CODE) {
            def resp = new JsonSlurper().parseText(serviceResponse.response)
            // A new map is built because a PassiveExpiringMap's lifetime is fixed at construction,
            // so each refresh makes the entry expire with the token.
            TOKEN_EXPIRY_MILLIS = new Date().getTime() + resp.expires_in * EXPIRY_MS
            ACCESS_TOKEN_CACHE = new PassiveExpiringMap<>(resp.expires_in * EXPIRY_MS)
            ACCESS_TOKEN_CACHE.put(TOKEN_KEY, resp.access_token)
            return
        }
        // On any non-200 status nothing is cached, so the next get tries again.
        String msg = 'Error generating access token. Status Code ::' + serviceResponse.statusCode + '.Response:: ' + serviceResponse.response
        log.error(msg)
        throw new Exception(msg)
    }

    /**
     * Sends the same request as updateToken but returns the token directly, touching neither the
     * cache nor TOKEN_EXPIRY_MILLIS, so every call goes over the network.
     */
    static getAccessToken(Context context) {

        String clientId     = context.get(CLIENT_ID_KEY)
        String clientSecret = context.get(CLIENT_SECRET_KEY)

        List formparams = []
        formparams.add(new BasicNameValuePair(CLIENT_ID, clientId))
        formparams.add(new BasicNameValuePair(CLIENT_SECRET, clientSecret))
        formparams.add(new BasicNameValuePair(GRANT_TYPE, CLIENT_CREDS))
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, Charset.forName(UTF_8))
        HttpPost httpPost = new HttpPost(AUTH_TOKEN_URL)
        httpPost.setEntity(entity)
        HttpClientResponse serviceResponse = HttpClient.execute(httpPost)
        if (serviceResponse.statusCode == SUCCESS_CODE) {
            def resp = new JsonSlurper().parseText(serviceResponse.response)
            return resp.access_token
        }
        String msg = 'Error generating access token. Status Code::' + serviceResponse.statusCode + '. Response:: ' + serviceResponse.response
        log.error(msg)
        throw new Exception(msg)
    }

    static void setCredentials(Context context) {
        // Acts only when a credential is missing; system properties win over the job-type lookup,
        // and if neither supplies both values the Context is left as it was without error.
        if (!(context.get(CLIENT_ID_KEY) && context.get(CLIENT_SECRET_KEY))) {
            String clientId     = System.getProperty(AP_CLIENT_ID_KEY)
            String clientSecret = System.getProperty(AP_CLIENT_SECRET_KEY)
            if (clientId && clientSecret) {
                context.put(CLIENT_ID_KEY, clientId)
                context.put(CLIENT_SECRET_KEY, clientSecret)
            } else {
                def jobType = JobAPIService.getJobType(Constants.ANYPOINT_ACCESS_MANAGEMENT_JOB_TYPE_ID, context)
                if (jobType?.clientId && jobType?.clientSecret) {
                    context.put(CLIENT_ID_KEY, jobType?.clientId)
                    context.put(CLIENT_SECRET_KEY, jobType?.clientSecret)
                }
            }
        }
    }

    static AgentJobType validateCredentials(Context context) {

        // Default result, returned unchanged when credentials are missing or any step throws.
        AgentJobType agentJobType = AgentJobType.builder().canRun(false).status('INVALID_CREDENTIALS').build()
        try {
            // Unlike setCredentials, this overwrites existing Context credentials whenever a
            // source supplies both values.
            String clientId     = System.getProperty(AP_CLIENT_ID_KEY)
            String clientSecret = System.getProperty(AP_CLIENT_SECRET_KEY)
            if (clientId && clientSecret) {
                context.put(CLIENT_ID_KEY, clientId)
                context.put(CLIENT_SECRET_KEY, clientSecret)
            } else {
                def jobType = JobAPIService.getJobType(Constants.ANYPOINT_ACCESS_MANAGEMENT_JOB_TYPE_ID, context)
                if (jobType?.clientId && jobType?.clientSecret) {
                    context.put(CLIENT_ID_KEY, jobType?.clientId)
                    context.put(CLIENT_SECRET_KEY, jobType?.clientSecret)
                }
            }

            // A Context that already held both values still passes here even if neither source
            // supplied them.
            if (!(context.get(CLIENT_ID_KEY) && context.get(CLIENT_SECRET_KEY))) {
                log.error('Anypoint Client Id / Secret is not set')
                return agentJobType
            }

            get(context)
            // Reached only when get returned without throwing, meaning a token was cached or
            // fetched; a failed fetch throws from updateToken into the catch.
            agentJobType.setCanRun(true)
            agentJobType.setStatus('RUNNING')

        } catch (Exception e) {
            // The exception is logged and swallowed, so the caller just sees INVALID_CREDENTIALS.
            log.error('Error validating anypoint agent credentials', e)
        }

        return agentJobType
    }
}
