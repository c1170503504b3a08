/*
 * Sends a batch of compliance validation records to the GraphQL API and reports whether the
 * compliance module is licensed.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.util.Constants

import groovy.json.JsonOutput

class ComplianceAPIService {

    static def createComplianceValidations(List complianceValidations, Context context){

        // The whole list is serialized by JsonOutput into the single request variable. The
        // mutation selects no subfields, so whatever scalar the server returns is handed back.
        String json = """
            {
                "operationName":"createComplianceValidations",
                "variables":
                    {
                        "request": ${JsonOutput.toJson(complianceValidations)}
                    },
                "query":"mutation createComplianceValidations(\$request: [CreateComplianceValidationInput!]!) { createComplianceValidations(request: \$request)  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)

        return jsonResp.data.createComplianceValidations
    }

    static def isComplianceModuleEnabled(Context context){
        // Module availability is just a license check on the compliance module key, delegated to
        // LicenseAPIService.
        return LicenseAPIService.isLicenseValid(Constants.FALCON_COMPLIANCE_LICENSE_MODULE_KEY, context)
    }
}
