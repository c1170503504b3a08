/*
 * Holds an application's properties and turns a subset of them into a request map, adding
 * organization and environment ids taken from a Context; Groovy annotations generate a fluent
 * builder, toString, and equals/hashCode over the properties.
 */
package com.obmevan.agent.job.util.dto

import groovy.json.JsonOutput
import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

@Builder(builderStrategy = DefaultStrategy)
@ToString
@EqualsAndHashCode
class Application {

    String id
    String extId
    String name
    String version
    String source
    String parentAppId
    Boolean isDefault
    ApplicationType applicationType
    String mainAppId
    String appIdentifier
    String lastScanId
    Long updatedDt
    Map<String, Object> config
    Float workerSize
    Integer totalWorkers
    Long appSizeKb
    Boolean forceScan
    String moduleKey
    String branchType
    String mainAppName
    Boolean canScan
    ApplicationDetail applicationDetail
    List<ApplicationTag> applicationTags
    def tags

    /**
     * Builds a fresh map per call; id, source, mainAppId, appIdentifier, mainAppName,
     * applicationDetail, applicationTags and tags are never copied into it.
     */
    def getAPIRequest(Context context) {

        def data = [:]
        data.extId = extId
        data.name = name
        // Any non-null value passes, so false is sent while an unset flag leaves the key absent.
        if(forceScan!=null && (forceScan==true || forceScan==false)){
            data.forceScan = forceScan
        }
        if(canScan!=null && (canScan==true || canScan==false)){
            data.canScan = canScan
        }
        data.version = version
        data.isDefault = isDefault
        data.branchType = branchType
        data.parentAppId = parentAppId
        if(applicationType){
            data.appTypeId = applicationType.id
        }
        data.updatedDt = updatedDt
        data.lastScanId = lastScanId
        data.appSizeKb = appSizeKb
        // Groovy truth skips both null and empty maps; otherwise config is sent as a JSON string.
        if(config){
            data.config = JsonOutput.toJson(config)
        }
        data.moduleKey = moduleKey
        data.workerSize = workerSize
        data.totalWorkers = totalWorkers
        // Safe navigation gives a null orgId when context or its organization is missing.
        data.orgId = context?.organization?.id
        // envId is added only when an application type is set and its id differs from '1002'.
        if(applicationType && applicationType?.id!='1002'){
            data.envId = context?.environment?.id
        }
        return data
    }

}
