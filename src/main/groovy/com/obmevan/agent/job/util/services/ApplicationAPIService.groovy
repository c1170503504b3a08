/*
 * Builds GraphQL request bodies as JSON strings, sends each one through
 * GraphQLClient.executeRequest with the caller's Context, and usually returns the named field
 * under the response's data. Mutations configure applications and their tags, record deleted
 * applications and set license module keys. Queries fetch application counts, single applications,
 * applications by ids or ext ids, and one page of applications marked for scanning.
 * configureApplications also sorts its results by per-application permission errors and can write
 * an error to a job's logs. No mutable state is shared; each call is independent.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Application
import com.obmevan.agent.job.util.dto.Context
import groovy.json.JsonGenerator
import groovy.json.JsonOutput
import groovy.util.logging.Slf4j

@Slf4j
class ApplicationAPIService {

    /**
     * Context key holding the job id whose logs receive a permission error reported by
     * configureApplications.
     */
    final static String JOB_ID_KEY = "jobId"
    /**
     * Create a new application through GraphQL
     * @param applications
     * @param context
     * @return
     */
    public static def configureApplications(List<Application> applications, Context context) {
        // One map per application, in input order; an empty input list still sends a request with
        // an empty request array.
        def data = []
        // Null fields are left out of the generated JSON instead of being sent as null.
        def generator = new JsonGenerator.Options().excludeNulls().build()
        applications.each {
                def map = [:]
                map.app = it.getAPIRequest(context)
                // Falls back to the application's own values: for example, with mainAppName null
                // and name "billing", mainAppName becomes "billing"; mainAppIdentifier falls back
                // to extId the same way.
                map.mainAppName = it.mainAppName ?: it.name
                map.mainAppIdentifier = it.appIdentifier ?: it.extId
                // Optional parts are added only when Groovy-truthy, so a null or empty source,
                // detail or tag list leaves the key out entirely.
                if(it.source) {
                    map.source = it.source
                }
                if(it.applicationDetail) {
                    map.appDetails = it.applicationDetail.getAPIRequest(context)
                }
                if(it.applicationTags && !it.applicationTags.isEmpty()) {
                    map.appTags = it.applicationTags.collect{ it.getAPIRequest(context) }
                }
                data.push(map)
            }
        // The GString embeds the generated JSON array; the escaped \$ keeps the GraphQL variable
        // names literal rather than interpolated.
        String json = """
            {
                "operationName":"configureApplications",
                "variables":
                    {
                        "request": ${generator.toJson(data)}
                    },
                "query":"mutation configureApplications(\$request: [ConfigureApplicationInput!]!) { configureApplications(request: \$request) { id extId config lastScanId appTypeId permissions}  }"
            }
        """

        // execute GraphQL request
        def apps = GraphQLClient.executeRequest(json, context)
        // Results that came back without a permission error.
        List createdApps = []
        // Holds only the last permission error seen; an earlier error is overwritten by a later
        // one.
        def error = null

        // Safe navigation tolerates a response without data; each returned item is checked for a
        // truthy permissions.error.
        apps?.data?.configureApplications.each {
            if(it.permissions && it.permissions?.error) {
                error = it.permissions?.error
            } else {
                createdApps.add(it)
            }
        }

        // When any item reported an error, the error is logged and the caller gets a rebuilt
        // response with the same data.configureApplications path but only the successful items;
        // with no error the raw response is returned unchanged.
        if(error) {
            // Job logs are updated only when the context carries a truthy jobId.
            if(context.get(JOB_ID_KEY)) {
                JobAPIService.updateJobLogs(context, context.get(JOB_ID_KEY), [error])
            }

            log.error(error)
            return [data:[configureApplications: createdApps]]
        }
        return apps
    }

    /**
     * Update an application through GraphQL
     * @param application
     * @param context
     * @return
     */
    public static def updateApplication(Application application, Context context, def mainApp = null) {
        // mainApp is serialized only when truthy; otherwise the GString renders null as the JSON
        // literal null, so the mainApp variable is sent as null.
        def generator = new JsonGenerator.Options().excludeNulls().build()
        String json = """
            {
                "operationName":"updateApplication",
                "variables":
                    {
                        "id": "${application.id}",
                        "input": ${generator.toJson(application.getAPIRequest(context))},
                        "mainApp": ${mainApp ? JsonOutput.toJson(mainApp) : null}
                    },
                "query":"mutation updateApplication(\$id: String!, \$input: UpdateApplicationInput!, \$mainApp: UpdateMainApplicationInput) {  updateApplication(id: \$id, input: \$input, mainApp: \$mainApp) { id name extId config lastScanId }  }"
            }
        """

        // execute GraphQL request
        def jsonResp = GraphQLClient.executeRequest(json, context)
        // Unwraps the updated application with id, name, extId, config and lastScanId.
        return jsonResp.data.updateApplication
    }

    /**
     * Create or update application tag obj through GraphQL
     * @param request
     * @param context
     * @return
     */
    public static def configureApplicationTag(def request, Context context) {
        // The request is serialized whole with JsonOutput, so null fields are sent as well, unlike
        // the excludeNulls generator used above.
        String json = """
            {
                "operationName":"configureApplicationTags",
                "variables":
                    {
                        "request": ${JsonOutput.toJson(request)}
                    },
                "query":"mutation configureApplicationTags(\$request: [UpdateApplicationTagInput!]!) { configureApplicationTags(request: \$request){ id key value field1 field2 field3 appId mainAppId type}  }"
            }
        """

        // execute GraphQL request
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.configureApplicationTags
    }

    /**
     * Update deleted apps info
     * @param request
     * @param context
     * @return
     */
    public static def updateDeletedApplications(def request, Context context) {
        // Returns the whole raw response rather than unwrapping a data field.
        String json = """
            {
                "operationName":"updateDeletedApplications",
                "variables":
                    {
                        "request": ${JsonOutput.toJson(request)}
                    },
                "query":"mutation updateDeletedApplications(\$request: UpdateDeletedApplicationsInput!) { updateDeletedApplications(request: \$request)  }"
            }
        """

        // execute GraphQL request
        return GraphQLClient.executeRequest(json, context)
    }

    /**
     * Update the license module key of an application.
     * @param request
     * @param context
     * @return
     */
    public static def updateApplicationLicenseModuleKey(def request, Context context) {
        // All three values are interpolated inside quotes, so each is sent as a JSON string
        // whatever its Groovy type.
        String json = """
            {
                "operationName":"updateApplicationLicenseModuleKey",
                "variables":
                    {
                        "id": "${request.id}",
                        "appTypeId": "${request.appTypeId}",
                        "moduleKey": "${request.moduleKey}"
                    },
                "query":"mutation updateApplicationLicenseModuleKey(\$id: String!, \$appTypeId: String!, \$moduleKey: String!) {  updateApplicationLicenseModuleKey(id: \$id, appTypeId: \$appTypeId, moduleKey: \$moduleKey) { id }  }"
            }
        """

        // execute GraphQL request
        return GraphQLClient.executeRequest(json, context)
    }

    /**
     * Mark applications as deleted by ext ids and source
     * @param extIds
     * @param source
     * @param context
     * @return
     */
    public static def markDeletedApplicationsByExtIds(def extIds, String source, Context context) {
        // extIds becomes a JSON array; source is quoted as a single string.
        String json = """
            {
                "operationName":"markDeletedApplicationsByExtIds",
                "variables":
                    {
                        "extIds": ${JsonOutput.toJson(extIds)},
                        "source": "${source}"
                    },
                "query":"mutation markDeletedApplicationsByExtIds(\$extIds: [String!]!, \$source: String!) { markDeletedApplicationsByExtIds(extIds: \$extIds, source: \$source)  }"
            }
        """

        // execute GraphQL request
        return GraphQLClient.executeRequest(json, context)
    }

    /**
     * Get application count, using GraphQL
     * @param context
     * @return
     */
    public static def getApplicationCountByLastScan(Context context) {
        // A single-quoted string, so no interpolation happens and the $ needs no escaping; the
        // query takes no variables.
        String json = '''
            {
                "operationName":"appCountView",
                "query":"query appCountView {  appCountView { appTypeCount { appTypeId count } appTypeAllowed { appTypeId count }  }  }"
            }
        '''

        // The response's data.appCountView carries per-app-type counts (appTypeCount) and allowed
        // counts (appTypeAllowed).
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.appCountView
    }

    /**
     * ids is serialized as a JSON array; the method returns the matching applications, including
     * their canScan flag.
     */
    public static def getApplicationByIds(def ids, Context context) {
        String json = """
            {
                "operationName":"applicationByIds",
                 "variables":
                    {
                        "ids": ${JsonOutput.toJson(ids)}
                    },
                "query":"query applicationByIds(\$ids: [String!]!) {  applicationByIds(ids: \$ids) { id extId canScan appTypeId  config }  }"
            }
        """

        // execute GraphQL request
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.applicationByIds
    }


    /**
     * The id is quoted into the variables; the response includes nested detail, main application,
     * organization and tag fields.
     */
    public static def getApplicationById(def id, def context) {
        String json = """
            {
                "operationName":"application",
                "variables":
                    {
                        "id": "${id}"
                    },
                "query":"query application(\$id: String!) {  application(id: \$id) { id extId updatedDt appTypeId config mainAppId lastScanId moduleKey applicationDetail { target } mainApp { source } organization { id extId } forceScan applicationTag { key value field1 field2 field3 type } }  }"
            }
        """

        // execute GraphQL request
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.application
    }

    /**
     * Gets applications marked for scan
     * @param offset
     * @param limit
     * @return
     */
    public static def getCanScanApplications(int offset, int limit, def moduleKeys, def context, def appIds = [], def extIds = []) {
        // Always filters on the context organization's id and on canScan true; the optional
        // filters are added only when non-empty. For example, moduleKeys ["a"] with empty appIds
        // and extIds gives three filters.
        def filters = []
        filters.add([key:"orgId", value: context.organization.id, operator: "eq"])
        filters.add([key:"canScan", value: true])
        if (moduleKeys) {
            // Multi-value filters use a values list, while the fixed filters use a single value.
            filters.add([key:"moduleKey", values: moduleKeys])
        }
        if (appIds && !appIds.isEmpty() ) {
            filters.add([key:"id", values: appIds])
        }
        if (extIds && !extIds.isEmpty() ) {
            filters.add([key:"extId", values: extIds])
        }
        // limit and offset are interpolated unquoted as JSON numbers, for example offset 50 and
        // limit 25 request the third page of 25.
        String json = """
            {
                "operationName":"allApplications",
                "variables":
                    {
                        "paginate": {
                            "limit": ${limit},
                            "offset": ${offset}
                        },
                        "filters": ${JsonOutput.toJson(filters)}
                    },
                "query":"query allApplications(\$paginate: Paginate, \$filters: [Filter]) { allApplications(paginate: \$paginate, filters: \$filters) { data { id extId updatedDt config appTypeId lastScanId forceScan } total page }  }"
            }
        """

        // execute GraphQL request
        def jsonResp = GraphQLClient.executeRequest(json, context)
        // Returns the page object with data, total and page, which callers can use to step the
        // offset.
        return jsonResp.data.allApplications
    }

    /**
     * Gets applications using list of application ext ids
     * @param extIds
     * @param context
     * @return
     */
    public static def getSyncedApps(def extIds, def context) {
        // The guard skips building the message string when debug logging is off.
        if(log.isDebugEnabled()) {
            log.debug("Entry getSyncedApplications for org id :: " + context.organization.id)
        }
        String json = """
            {
                "operationName":"applicationsByExtIds",
                "variables":
                    {
                        "extIds": ${JsonOutput.toJson(extIds)}
                    },
                "query":"query applicationsByExtIds(\$extIds: [String!]!) {  applicationsByExtIds(extIds: \$extIds) { id extId updatedDt mainAppId lastScanId forceScan }  }"
            }
        """

        // execute GraphQL request
        def jsonResp = GraphQLClient.executeRequest(json, context)
        log.debug("Retrieved applications for organization.")
        // Returns the applications matching the given ext ids, with their scan state fields.
        return jsonResp.data.applicationsByExtIds
    }


}
