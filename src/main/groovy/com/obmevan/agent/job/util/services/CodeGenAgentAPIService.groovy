/*
 * Wraps three GraphQL operations on code-generation agent log records: updating a log with a
 * caller-supplied input object, appending a git diff to a log, and reading a log's diff, commit
 * ids and config. Each method builds the JSON request body as a string holding operationName,
 * variables and query. It sends that body through GraphQLClient.executeRequest with the caller's
 * Context. It then returns the field of the same name under data in the response.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Context

import groovy.json.JsonOutput
import groovy.util.logging.Slf4j

@Slf4j
class CodeGenAgentAPIService {

    static def updateCodeGenAgentLogs(String id, def request, Context context) {

        String json = """
            {
                "operationName":"updateCodeGenAgentLogs",
                "variables":
                    {
                        "id": "${id}",
                        "input": ${JsonOutput.toJson(request)}
                    },
                "query":"mutation updateCodeGenAgentLogs(\$id: String!, \$input: UpdateCodeGenAgentLogInput!) { updateCodeGenAgentLogs(id: \$id, input: \$input) { id }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)

        // The mutation selects only id, so the returned object carries just the updated log's id.
        return jsonResp.data.updateCodeGenAgentLogs
    }

    static def codeGenAgentLogsAppendGitDiff(String id, String gitDiff, Context context) {

        // The variables are assembled as a map and serialized whole by JsonOutput, so quotes and
        // newlines inside the diff are escaped within the JSON body.
        def req = [:]
        req.id = id
        req.gitDiff = gitDiff

        String json = """
            {
                "operationName":"codeGenAgentLogsAppendGitDiff",
                "variables": ${JsonOutput.toJson(req)},
                "query":"mutation codeGenAgentLogsAppendGitDiff(\$id: String!, \$gitDiff: String!) { codeGenAgentLogsAppendGitDiff(id: \$id, gitDiff: \$gitDiff) { id }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)

        return jsonResp.data.codeGenAgentLogsAppendGitDiff
    }

    static def getCodeGenAgentLog(String id, Context context) {

        String json = """
            {
                "operationName":"codeGenAgentLog",
                "variables":
                    {
                        "id": "${id}"
                    },
                "query":"query codeGenAgentLog(\$id: String!) {  codeGenAgentLog(id: \$id) { id gitDiff commitId initialCommitId config }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)

        // The result holds id, gitDiff, commitId, initialCommitId and config, as selected in the
        // query.
        return jsonResp.data.codeGenAgentLog
    }
}
