/*
 * Wraps three GraphQL calls, building each request body as a JSON string and returning only the
 * field under data that is named after the operation.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient

import groovy.json.JsonOutput
import groovy.util.logging.Slf4j

@Slf4j
class MasterLookupService {

    static def masterLookupByType(def type, def context) {
        // type is stringified and JSON-encoded, so quotes in it are escaped inside the request
        // body; the dollar signs are escaped so Groovy leaves the GraphQL variables unexpanded.
        String json = """
            {
                "operationName":"masterLookupByType",
                "variables":
                    {
                        "type": ${JsonOutput.toJson(type.toString())}
                    },
                "query":"query masterLookupByType(\$type: String!) {  masterLookupByType(type: \$type) { id key value icon color field1 field2 field3 }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.masterLookupByType
    }

    /**
     * data is serialised whole as the input object, so its keys must match the fields of
     * CreateEntityFileStoreInput; only the new id comes back.
     */
    static def createEntityFileStore(def data, def context) {
        String json = """
            {
                "operationName":"createEntityFileStore",
                "variables":
                    {
                        "input": ${JsonOutput.toJson(data)}
                    },
                "query":"mutation createEntityFileStore(\$input: CreateEntityFileStoreInput!) { createEntityFileStore(input: \$input) { id }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.createEntityFileStore
    }

    /**
     * Returns the stored file's text content, name, external URL and source for one id.
     */
    static def getEntityFileStore(String id, def context) {
        String json = """
            {
                "operationName":"entityFileStore",
                "variables":
                    {
                        "id": ${JsonOutput.toJson(id.toString())}
                    },
                "query":"query entityFileStore(\$id: String!) {  entityFileStore(id: \$id) { id textContent fileName externalUrl source }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.entityFileStore
    }
}
