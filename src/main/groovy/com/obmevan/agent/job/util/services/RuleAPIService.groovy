/*
 * Wraps the rule server's GraphQL API. Each method renders a JSON request body from a Groovy
 * template, posts it through GraphQLClient.executeRequest with the shared Context and returns the
 * named field under data. Settings and active-profile lookups are single calls; the profile
 * lookups read the organization id from the context, and the merged variants also read the appId
 * entry from the context map. Rule lists are gathered by getRules and getAllRules, which recurse
 * page by page into a list until the offset reaches the total reported by the server.
 * getReleaseDetails alone swallows failures and falls back to a default release sequence.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.util.Constants

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Set of methods to perform actions like rule import
 * over Rule's Api
 */
class RuleAPIService {
    /**
     * Key under which the application id is read from context.context by the merged setting and
     * merged profile queries.
     */
    static final String APP_ID_KEY = "appId"
    /**
     * Step added to the offset after each page. It matches the limit of 100 hard-coded in both
     * page queries; if the two differed, pages would overlap or rows would be skipped.
     */
    static final int PAGINATION_VAL = 100
    private static final transient Logger log = LoggerFactory.getLogger("com.obmevan.agent.job.util.services.RuleAPIService")

    /**
     * Fetch global setting from Rule Server
     * @param key
     * @return
     */
    static def getGlobalSettingByKey(String key, Context context) {
        // Delegates unchanged to getRuleSetting, so both names issue the same globalSettingByKey
        // query.
        return getRuleSetting(key, context)
    }

    /**
     * Fetch globalSettingByKey from Rule Server
     * @param key
     * @return
     */
    static def getRuleSetting(String key, Context context) {
        // The dollar signs of the GraphQL variables are escaped so Groovy passes them through;
        // only ${key} is filled in.
        String json = """
            {
                "operationName":"globalSettingByKey",
                "variables":
                    {
                        "key": "${key}"
                    },
                "query":"query globalSettingByKey(\$key: String!) {  globalSettingByKey(key: \$key) { id key value }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        // Yields the id, key and value map found under data.globalSettingByKey.
        return jsonResp.data.globalSettingByKey
    }

    /**
     * Get globalSettings by id
     * @param id
     * @return
     */
    static def getGlobalSettingById(String id, Context context) {
        // Same shape as the key lookup, but matched on the setting's id.
        String json = """
            {
                "operationName":"globalSettingById",
                "variables":
                    {
                        "id": "${id}"
                    },
                "query":"query globalSettingById(\$id: String!) {  globalSettingById(id: \$id) { id key value }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.globalSettingById
    }

    /**
     * Fetch merged rule setting
     * @param key
     * @param languageId
     * @return
     */
    static def getMergedRuleSetting(String key, String languageId, Context context) {
        // appId is read from the context map through APP_ID_KEY. If that entry is absent, the
        // GString renders null as the text null inside the quotes.
        String json = """
            {
                "operationName":"getMergedRuleSetting",
                "variables":
                    {
                        "key": "${key}",
                        "languageId": "${languageId}",
                        "appId": "${context.context.get(APP_ID_KEY)}"
                    },
                "query":"query getMergedRuleSetting(\$key: String!, \$appId: String!, \$languageId: String!) { getMergedRuleSetting(key: \$key, appId: \$appId, languageId: \$languageId) { id key value }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.getMergedRuleSetting
    }

    /**
     * Get releaseSequence from rule-service
     * @param context
     * @return
     */
    static def getReleaseDetails(Context context) {
        // Asks for the server version with no variables; failures are absorbed below instead of
        // being raised.
        String json = """
            {
                "operationName":"serverVersion",
                "query":"query serverVersion { serverVersion }"
            }
        """
        // Fallback answer, for example when serverVersion comes back null: the caller then gets
        // [releaseSequence: INITIAL_RELEASE].
        def defaultResp = [releaseSequence: Constants.RELEASE_VERSION_DETAILS.INITIAL_RELEASE]
        try {
            def jsonResp = GraphQLClient.executeRequest(json, context)
            jsonResp = jsonResp.data.serverVersion
            // By Groovy truth, a null serverVersion or a releaseSequence that is null, empty or 0
            // selects the default map.
            return jsonResp?.releaseSequence ? jsonResp : defaultResp
        } catch (Exception e) {
            // Any exception, whether from the call itself or from reading a missing data field, is
            // replaced by the default rather than propagated.
            return defaultResp
        }
    }

    /**
     * Fetch activeProfiles associated with org from Rule Server
     * @param languageId
     * @return
     */
    static def getActiveProfile(String languageId, Context context) {
        // The organization id comes from context.organization, so the context must carry an
        // organization.
        String json = """
            {
                "operationName":"getActiveProfile",
                "variables":
                    {
                        "orgId": "${context.organization.id}",
                        "languageId": "${languageId}"
                    },
                "query":"query getActiveProfile(\$orgId: String!, \$languageId: String!) { getActiveProfile(orgId: \$orgId, languageId: \$languageId) { id ruleProfileId metricProfileId checkpointId }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        // Returns the ruleProfileId, metricProfileId and checkpointId that
        // ScanAPIService.createScanProfile reads.
        return jsonResp.data.getActiveProfile
    }

    /**
     * Fetch merged active profile
     * @param languageId
     * @param context
     * @return
     */
    static def getMergedActiveProfile(String languageId, Context context) {
        // Same operation name and fields as getActiveProfile, plus a nullable appId argument taken
        // from the context map.
        String json = """
            {
                "operationName":"getActiveProfile",
                "variables":
                    {
                        "orgId": "${context.organization.id}",
                        "languageId": "${languageId}",
                        "appId": "${context.context.get(APP_ID_KEY)}"
                    },
                "query":"query getActiveProfile(\$orgId: String!, \$languageId: String!, \$appId: String) { getActiveProfile(orgId: \$orgId, languageId: \$languageId, appId: \$appId) { id ruleProfileId metricProfileId checkpointId }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.getActiveProfile
    }

    /**
     * Fetch All Active rules from rule-service from given rule profile
     * @param context
     * @param ruleProfileId
     * @param language
     * @return
     */
    static def getActiveRules(Context context, String ruleProfileId, String language) {
        // Accumulator that getRules fills in place; starting at offset 0 collects every active
        // rule of the profile.
        def rules = []
        getRules(context, ruleProfileId, rules, 0, language)
        return rules
    }

    /**
     * Utility method to fetch rules recursively based on pagination
     * @param context
     * @param ruleProfileId
     * @param rules
     * @param offset
     * @param language
     * @return
     */
    static def getRules(Context context, String ruleProfileId, List rules, int offset, String language) {
        // Fetches one page of at most 100 rules, starting at offset.
        def rulesPage = paginateRules(context, ruleProfileId, offset, language)
        // Appends this page's entries. Each entry wraps its rule under a rule key, because the
        // query selects data { rule {...} }.
        rules.addAll(rulesPage.data)
        offset = offset + PAGINATION_VAL
        // Recurses while the next offset is below the server's total. With a total of 250, pages
        // load at offsets 0, 100 and 200, and 300 stops the loop. Depth grows with total/100, and
        // the final value is null, so results are read from the list.
        offset < rulesPage.total ? getRules(context, ruleProfileId, rules, offset, language) : null
    }

    /**
     * Utility method to fetch all rules based on language recursively based on pagination
     * @param context
     * @param offset
     * @param rules
     * @param language
     * @return
     */
    static def getAllRules(Context context, int offset, List rules, String language) {
        // Same paging loop as getRules, but over all rules of one language, with no profile and no
        // active filter; the caller supplies the starting offset and the list.
        def rulesPage = paginateAllRules(context, offset, language)
        rules.addAll(rulesPage.data)
        offset = offset + PAGINATION_VAL
        // Stops under the same rule as getRules: the advanced offset is compared with the total
        // reported by this page.
        offset < rulesPage.total ? getAllRules(context, offset, rules, language) : null
    }

    /**
     * Fetch All Active rules from rule-service with pagination
     * @param context
     * @param ruleProfileId
     * @param offset
     * @param language
     * @return
     */
    static def paginateRules(Context context, String ruleProfileId, def offset, String language) {
        // The offset goes in bare as a JSON number, and only active rules are requested. Extra
        // rule fields come from the context's queryColumns entry, or nothing when that entry is
        // absent or empty.
        String json = """
            {
                "operationName":"ruleProfileRules",
                "variables":
                    {
                        "ruleProfileId": "${ruleProfileId}",
                        "paginate": {
                            "orderBy": "id",
                            "dir": "asc",
                            "limit": 100,
                            "offset": ${offset}
                        },
                        "filters": [{
                            "key": "isActive",
                            "value": true
                        }]
                    },
                "query":"query ruleProfileRules(\$ruleProfileId: String!, \$paginate: Paginate, \$filters: [Filter]) { ruleProfileRules(ruleProfileId: \$ruleProfileId, paginate: \$paginate, filters: \$filters) { data {  rule { id name severity {id name} category {id name} ruleDef languageId ruleLanguage tags ${context.get("queryColumns") ?: ""} }  } total page  }  }"
            }
        """
        def resp = GraphQLClient.executeRequest(json, context)
        // Returns the page object with data, total and page, which getRules reads.
        return resp.data.ruleProfileRules
    }

    /**
     * Fetch All rules of a language from rule-service with pagination
     * @param context
     * @param offset
     * @param language
     * @return
     */
    static def paginateAllRules(Context context, def offset, String language) {
        // Filters on languageId equal to the language argument and orders by id, so successive
        // offsets walk a stable sequence.
        String json = """
            {
                "operationName":"rules",
                "variables":
                    {
                        "paginate": {
                            "orderBy": "id",
                            "dir": "asc",
                            "limit": 100,
                            "offset": ${offset}
                        },
                        "filters": [{
                            "key": "languageId",
                            "value": "${language}",
                            "operator": "eq"
                        }]
                    },
                "query":"query rules(\$paginate: Paginate, \$filters: [Filter]) {  rules(paginate: \$paginate, filters: \$filters) {  data {  id name ruleLanguage severity {id name} category {id name} ruleDef tags   } total page  }  }"
            }
        """
        def resp = GraphQLClient.executeRequest(json, context)
        // Returns data, total and page for getAllRules.
        return resp.data.rules
    }
}
