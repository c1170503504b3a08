/*
 * Sends GraphQL requests as JSON POSTs to the URL stored under serviceUrl in the job context, and
 * parses the reply. _execute builds the request, adds auth headers unless ignoreAuth is set, then
 * adds any extra headers from the context; executeRequest also throws if the reply reports errors.
 * With token auth, getJWTToken runs exchangeJWT once and caches the result on context.tokenAuth.
 * Otherwise generateToken signs a one-hour HMAC token with the agent secret.
 */
package com.obmevan.agent.job.util.client

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.obmevan.agent.job.util.dto.Context

import groovy.json.JsonSlurper

import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse
import org.apache.hc.core5.http.io.entity.EntityUtils
import org.apache.hc.core5.http.io.entity.StringEntity
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GraphQLClient {
	static final String AUTHORIZATION_KEY = "authorization"
	static final String BEARER_KEY = "Bearer"
	static final String APPLICATION_JSON = "application/json"
	static final String SERVICE_URL_KEY = "serviceUrl"
	static final String CONTENT_TYPE_KEY = "content-type"
	/**
	 * Used squared in generateToken: 60 * 60 * 1000 = 3,600,000 ms of token lifetime.
	 */
	static final int SEC_60 = 60
	private static final Logger log = LoggerFactory.getLogger(GraphQLClient.class)

	static def executeRequest(String graphQLRequest, Context context, def method = null) {
		return validateResponse(_execute(graphQLRequest, context, method))
	}

	/**
	 * Skips validateResponse, so replies carrying errors are returned parsed instead of thrown.
	 */
	static def executeRequestWithException(String graphQLRequest, Context context, String method = null) {
		return new JsonSlurper().parseText(_execute(graphQLRequest, context, method))
	}

	static def _execute(String graphQLRequest, Context context, String method = null) {

		HttpPost httpPost = new HttpPost(context.get(SERVICE_URL_KEY))
		StringEntity entity = new StringEntity(graphQLRequest)
		httpPost.setEntity(entity)
		httpPost.setHeader(CONTENT_TYPE_KEY, APPLICATION_JSON)


		// When ignoreAuth is truthy, no authorization, agent or Auth-Provider headers are sent.
		if (!context.get("ignoreAuth")) {
			if (context?.isTokenAuth) {
				httpPost.addHeader(AUTHORIZATION_KEY, "${BEARER_KEY} ${getJWTToken(context)}")
			} else {
				httpPost.addHeader("x-agent-id", context.agent.id)
				httpPost.addHeader("x-event-source","agent_job")
				httpPost.addHeader(AUTHORIZATION_KEY, "${BEARER_KEY} ${generateToken(context)}")
			}
			httpPost.addHeader("Auth-Provider", "custom-auth")
		}

		// These are added after the auth headers with addHeader, so a repeated key is sent twice
		// rather than replaced.
		if(context?.headers) {
			def headers = context.headers
			headers.each{ key, val ->
				httpPost.addHeader(key, val)
			}
		}

		// The client and the response are both closed on exit, including when execute or reading
		// the body throws.
		try (CloseableHttpClient httpClient = HttpClient.getClosableHttpClient()
			 CloseableHttpResponse response = httpClient.execute(httpPost)) {
			return EntityUtils.toString(response.getEntity())
		}
	}

	static String getJWTToken(Context context) {
		if (!context ) {
			return null
		}
		// The exchange stores the token on context.tokenAuth, which the next line reads; later
		// calls reuse it.
		if (!context.tokenAuth?.jwtToken) {
			exchangeJWT(context)
		}
		return context.tokenAuth.jwtToken
	}

	/**
	 * Creates and returns the JWT token used for http calls to the server,
	 * unless a token is already present on the context.
	 * @param context the job context holding the agent id and secret
	 * @return the signed token
	 */
	static String generateToken(Context context) {
		// A token cached by exchangeJWT is used in place of signing a new one.
		if (context.tokenAuth?.jwtToken) {
			return context.tokenAuth?.jwtToken
		} else {
			// Every call without a cached token signs a fresh token with a random id and a userId
			// falling back to "1001"; it is not stored.
			Algorithm algorithm = Algorithm.HMAC256(context.agent.secret)
			String token = JWT.create()
					.withIssuer("Sample Vendor")
					.withSubject("Agent Job")
					.withClaim("userId", context.user?.id?:"1001")
					.withIssuedAt(new Date())
					.withExpiresAt(new Date(System.currentTimeMillis() + (SEC_60 * SEC_60 * 1000))) //valid for 1 hrs
					.withJWTId(UUID.randomUUID().toString())
					.sign(algorithm)
			return token
		}
	}

	static def validateResponse(String resp) {
		def jsonResp = new JsonSlurper().parseText(resp)
		// An empty errors list passes, since Groovy truth treats it as false.
		if(jsonResp.errors || jsonResp.error) {
			def msg = "Error invoking api "+resp
			log.error(msg)
			throw new Exception(msg)
		} else {
			return jsonResp
		}
	}

	static def exchangeJWT(Context context) {
		HttpPost httpPost = new HttpPost(context.get(SERVICE_URL_KEY))
		// Sends the stored securityToken as the federatedLogin code; this call carries no auth
		// headers.
		String graphQLRequest = """
            {
                "operationName": "AUTHLOGIN",
                "variables": {
                    "request": {
                        "code": "${context.tokenAuth.securityToken}",
                        "authType": "Token Auth",
                        "redirectURI": ""
                    }
                },
                "query": "mutation AUTHLOGIN(\$request: AuthInput!) {  federatedLogin(request: \$request) { token    errorCode    message  }}"
            }
        """
		StringEntity entity = new StringEntity(graphQLRequest)
		httpPost.setEntity(entity)
		httpPost.setHeader(CONTENT_TYPE_KEY, APPLICATION_JSON)

		try (CloseableHttpClient httpClient = HttpClient.getClosableHttpClient()
			 CloseableHttpResponse response = httpClient.execute(httpPost)) {
			def resp = EntityUtils.toString(response.getEntity())
			// Throws on an error reply before any token is read or cached.
			resp = validateResponse(resp)
			def token =  resp.data.federatedLogin.token
			context.tokenAuth.jwtToken = token
			return token
		}
	}
}
