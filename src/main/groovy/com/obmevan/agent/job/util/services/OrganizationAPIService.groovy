/*
 * Builds GraphQL request bodies as JSON text to onboard organizations, configure their
 * environments and read organization data, sends each through GraphQLClient.executeRequest with
 * the caller's Context, and returns only the field under data named after the operation. List
 * inputs are serialized with a JsonGenerator that drops null properties, so unset DTO fields are
 * left out of the input objects, while scalar ids are interpolated straight into quoted JSON
 * strings. The methods keep no state and can be called in any order. The onboarding mutations
 * return an org id, the kind of value the environment methods take as orgId.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.dto.Environment
import com.obmevan.agent.job.util.dto.Organization
import groovy.json.JsonGenerator

class OrganizationAPIService {

    /**
     * Sends the whole list in one onBoardOrganizations mutation; the result is a list of entries,
     * each holding the org's id, extId and name plus the isNew flag.
     */
    static configureOrganizations(List<Organization> organizations, Context context) {
        // excludeNulls keeps null DTO properties out of the request, so the server sees them as
        // absent rather than as explicit nulls.
        def generator = new JsonGenerator.Options().excludeNulls().build()
        // Each $ in the query is escaped so that Groovy leaves the GraphQL variable names intact
        // while it still interpolates the serialized list.
        String json = """
            {
                "operationName":"onBoardOrganizations",
                "variables":
                    {
                        "request": ${generator.toJson(organizations)}
                    },
                "query":"mutation onBoardOrganizations(\$request: [OnBoardOrganizationInput!]!) { onBoardOrganizations(request: \$request) { org { id extId name } isNew } }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        // Only the payload under data is returned; any errors field in the response is not
        // inspected here.
        return jsonResp.data.onBoardOrganizations
    }
    /**
     * Same mutation as configureOrganizations with an extra source argument, placed inside quotes
     * so it is sent as a JSON string.
     */
    static configureOrganizationsV2(List<Organization> organizations, String source, Context context) {
        def generator = new JsonGenerator.Options().excludeNulls().build()
        String json = """
            {
                "operationName":"onBoardOrganizations",
                "variables":
                    {
                        "request": ${generator.toJson(organizations)},
                        "source": "${source}"
                    },
                "query":"mutation onBoardOrganizations(\$request: [OnBoardOrganizationInput!]!, \$source: String) { onBoardOrganizations(request: \$request, source: \$source) { org { id extId name } isNew } }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.onBoardOrganizations
    }

    /**
     * Configures environments under orgId and always sends the same fixed one-item createRoles
     * list; returns entries with env id, extId, name and isNew.
     */
    static configureEnvironments(String orgId, List<Environment> environments, Context context) {
        def generator = new JsonGenerator.Options().excludeNulls().build()
        String json = """
            {
                "operationName":"configureEnvironments",
                "variables":
                    {
                        "orgId": "${orgId}",
                        "request": ${generator.toJson(environments)},
                        "createRoles": ["Falcon Eye"]
                    },
                "query":"mutation configureEnvironments(\$orgId: String!, \$request: [UpdateEnvironmentInput!]!, \$createRoles: [String!]) {  configureEnvironments(orgId: \$orgId,  request: \$request, createRoles: \$createRoles) { env { id extId name } isNew } }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.configureEnvironments
    }

    /**
     * Here createRoles comes from the caller and is serialized with the same null-dropping
     * generator, so a list of strings becomes a JSON array.
     */
    static configureEnvironmentsV2(String orgId, List<Environment> environments, createRoles, Context context) {
        def generator = new JsonGenerator.Options().excludeNulls().build()
        String json = """
            {
                "operationName":"configureEnvironments",
                "variables":
                    {
                        "orgId": "${orgId}",
                        "request": ${generator.toJson(environments)},
                        "createRoles": ${generator.toJson(createRoles)}
                    },
                "query":"mutation configureEnvironments(\$orgId: String!, \$request: [UpdateEnvironmentInput!]!, \$createRoles: [String!]) {  configureEnvironments(orgId: \$orgId,  request: \$request, createRoles: \$createRoles) { env { id extId name } isNew } }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.configureEnvironments
    }

    /**
     * This overload delegates with the same fixed one-item role list that configureEnvironments
     * sends, so both paths request identical roles.
     */
    static configureEnvironmentsV2(String orgId, List<Environment> environments, Context context) {
        return configureEnvironmentsV2(orgId, environments, ["Falcon Eye"], context)
    }

    /**
     * Looks up an org's setting record for one language; only its id is selected.
     */
    static getOrgSettingByOrgId(String orgId, String languageId, Context context) {
        String json = """
            {
                "operationName":"orgSettingByOrgId",
                "variables":
                    {
                        "orgId": "${orgId}",
                        "languageId": "${languageId}"
                    },
                "query":"query orgSettingByOrgId(\$orgId: String!, \$languageId: String!) { orgSettingByOrgId(orgId: \$orgId, languageId: \$languageId) { id }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.orgSettingByOrgId
    }

    /**
     * Takes no variables, so the body has no variables block; it returns the ids the organizations
     * query yields for this context.
     */
    static getOrganizations(Context context) {
        String json = """
            {
                "operationName":"organizations",
                "query":"query organizations {  organizations { id }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.organizations
    }

    /**
     * Fetches a single organization by id, selecting only id and extId.
     */
    static getOrganization(String id, Context context) {
        String json = """
            {
                "operationName":"organization",
                "variables":
                {
                    "id": "${id}"
                },
                "query":"query organization(\$id: String!) {  organization(id: \$id) { id extId }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.organization
    }
}
