/*
 * Holds an agent's record as a plain data object with generated toString, equality and builder,
 * plus lookups into its optional config map.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

@ToString
@EqualsAndHashCode
@Builder(builderStrategy = DefaultStrategy)
class Agent {

    String id
    String name
    String secret
    String isMaster
    String licenseId
    String status
    Date lastHeartBeat
    String schedulerId
    String schedulerLastHeartBeat

    Map<String, Object> config

    /**
     * Defaults to an empty list rather than null.
     */
    List<AgentWorker> agentWorkers = []

    /**
     * Gives the config value as a string, or null when config is null or empty (Groovy treats both
     * as false) or lacks the key.
     */
    String get(String key){
        if( config && config.containsKey(key) ){
            return config.get(key).toString()
        }
        return null
    }

    /**
     * Gives the raw value unconverted, null on a null or empty config.
     */
    Object getObject(String key){
        return config ? config.get(key) : null
    }


}
