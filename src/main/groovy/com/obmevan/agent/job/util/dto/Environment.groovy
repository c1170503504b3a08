/*
 * Holds an environment's identity and production flag, and copies them into a map for API
 * requests.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder

@Builder
@ToString
@EqualsAndHashCode
class Environment {
    String id
    String extId
    String name
    Boolean isProduction
    
	/**
	 * Returns a new map keyed by the four field names, keeping null values.
	 */
	def getAPIRequest(Context context) {
		def data = [:]
		data.id = id
		data.extId = extId
		data.name = name
		data.isProduction = isProduction
		return data
	}
}
