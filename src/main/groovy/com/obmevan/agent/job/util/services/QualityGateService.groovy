/*
 * Evaluates a scan profile against a checkpoint. publishQualityGateStatus fetches the profile's
 * aggregated metrics via ScanAPIService and the checkpoint's conditions via GraphQL. It then has
 * getCheckpointStatus turn each failed condition into a readable reason, and records PASSED or
 * FAILED with those reasons through a createScanCheckpoint mutation. The list of reasons both
 * decides the stored status and is returned to the caller. getFinalCheckpointStatus only reads
 * back the status already stored on a scan.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Context
import groovy.json.JsonOutput

class QualityGateService {

	/**
	 * Reads the stored status from the scan record instead of recomputing it from metrics.
	 */
	static getFinalCheckpointStatus(Context context, String scanId){
		def scan = ScanAPIService.getScanById( scanId, context)

		return scan.checkpointStatus
	}

	/**
	 *  Gets aggregate metrics and compares with checkpoint conditions.
	 *  Publishes the checkpoint result for the scan profile and returns the checkpoint violation reasons.
	 */
	static publishQualityGateStatus(Context context, profileId, String checkpointId){
		// Metrics and conditions must both be loaded before the status can be computed, and the
		// profile update stores that computed list, so these steps run in this order.
		def aggregatedMetrics = ScanAPIService.getScanMetricAggregateByProfileId( profileId, context)
		def checkpoint = getCheckpointConditions(context, checkpointId )
		def checkpointConditions = checkpoint.checkpointConditions
		def checkpointStatus = getCheckpointStatus(checkpointConditions,aggregatedMetrics )
		updateScanProfile(context,  checkpointStatus, profileId, checkpointId)
		return checkpointStatus
	}

	/**
	 *  Returns a list of strings containing reasons for which the checkpoint failed .
	 *  Returns an empty list if all the conditions are met.
	 */
	static getCheckpointStatus(checkpointConditions, aggregatedMetrics){

		// Reasons collect here; an empty list means every condition that had a matching metric
		// held.
		List<String> checkpointStatus = []
		checkpointConditions.each {condition->
			def metricValue = aggregatedMetrics.find{it.metricId == condition.metric.id}
			if(metricValue){
				// Any dataType other than the three listed matches no case and adds nothing.
				switch(condition.metric.dataType){
					case "NUMBER":
						// A null or zero numValue becomes 0; e.g. operator LT, value 10 and
						// numValue 12 fail 12 < 10 and add "12 - <name>, which is greater than
						// configured value of 10".
						metricValue = metricValue.numValue ? metricValue.numValue : 0
						def numMetricValue  = Float.valueOf(metricValue)
						def numConditionValue = Float.valueOf(condition.value)
						if(condition.operator == "LT"){
							if(!(numMetricValue < numConditionValue)){
								// A return inside the each closure only ends the handling of this
								// condition; iteration goes on with the next one.
								return checkpointStatus.add("${metricValue} - ${condition.metric.name}, which is greater" +
										" than configured value of ${condition.value}")
							}
						}
						else if(condition.operator == "LTE"){
							if(!(numMetricValue <= numConditionValue)){
								return checkpointStatus.add("${metricValue} - ${condition.metric.name}, which is greater " +
										"than configured value of ${condition.value}")
							}
						}
						else if(condition.operator == "GT"){
							if(!(numMetricValue > numConditionValue)){
								return checkpointStatus.add("${metricValue} - ${condition.metric.name}, which is less than" +
										" configured value of ${condition.value}")
							}
						}
						else if(condition.operator == "GTE"){
							if(!(numMetricValue >= numConditionValue)){
								return checkpointStatus.add("${metricValue} - ${condition.metric.name}, which is less than" +
										" configured value of ${condition.value}")
							}
						}
						else if(condition.operator == "EQ"){
							if(!(numMetricValue == numConditionValue)){
								return checkpointStatus.add("${metricValue} - ${condition.metric.name} is not equal to" +
										" configured value of ${condition.value}")
							}
						}
						break
					case "STRING":
						// A missing strValue compares as an empty string, so it fails against any
						// non-empty configured value.
						metricValue = metricValue.strValue ? metricValue.strValue : ""
						if(metricValue !=  condition.value ){
							return checkpointStatus.add("${condition.metric.name} is not " +
									"equal to configured ${condition.value}")
						}
						break
					case "BOOLEAN":
						break
				}
			}
		}
		return checkpointStatus
	}

	/**
	 * Returns the checkpoint map, whose checkpointConditions each carry the metric's id, dataType
	 * and name plus an operator and a value.
	 */
	static getCheckpointConditions(Context context,String checkpointId) {
		String json = """
            {
                "operationName":"checkpoint",
                "variables":
                    {
                        "id": "${checkpointId}"
                    },
                "query":"query checkpoint(\$id: String!) {  checkpoint(id: \$id) { id checkpointConditions { metric { id dataType name } operator value } }  }"
            }
        """
		def jsonResp = GraphQLClient.executeRequest(json, context)
		return jsonResp.data.checkpoint
	}

	static updateScanProfile(Context context, checkpointStatus, String profileId, String checkpointId ) {
		// The status depends only on whether any reason was collected: an empty list gives PASSED,
		// and one or more reasons give FAILED.
		String status = checkpointStatus.isEmpty() ? "PASSED" : "FAILED"

		// The reasons go through JsonOutput so that they become a JSON array of strings, while the
		// ids and the status are interpolated as plain quoted strings.
		String json = """
            {
                "operationName":"createScanCheckpoint",
                "variables":
                    {
                         "request": {
                            "checkpointId": "${checkpointId}",
                            "scanProfileId": "${profileId}",
                            "checkpointStatus": "${status}",
                            "checkpointViolations": ${JsonOutput.toJson(checkpointStatus)}
                         }
                    },
                "query":"mutation createScanCheckpoint(\$request: CreateScanCheckpointInput!) { createScanCheckpoint(request: \$request) { id }   }"
            }
        """
		// Returns the whole parsed response, unlike the other methods, which return only the field
		// under data.
		return GraphQLClient.executeRequest(json, context)
	}

}
