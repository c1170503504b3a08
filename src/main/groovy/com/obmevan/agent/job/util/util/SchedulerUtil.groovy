/*
 * Loads a global setting by key through the rule API, parses its value as JSON and stores the
 * result in the job's config map under the same key. It writes a job log entry when the setting is
 * absent or cannot be parsed.
 */
package com.obmevan.agent.job.util.util

import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.dto.Job
import com.obmevan.agent.job.util.services.JobAPIService
import com.obmevan.agent.job.util.services.RuleAPIService

import groovy.json.JsonSlurper

public class SchedulerUtil {

    /**
     * Set pattern config
     *
     * @param key pattern config key
     * @param context context
     * @param job Job
     */
    public static void setPatternConfig(String key, Context context, Job job) {
        
        def setting = RuleAPIService.getGlobalSettingByKey(key, context)
        def settingJson = null

        if(setting) {
            
            try {
                settingJson = new JsonSlurper().parseText(setting.value)

            } catch(e) {
                // A parse error is only logged, so the key is still stored below with a null
                // value.
                JobAPIService.updateJobLogs(context, job.id, ["Error parsing pattern config JSON ${e.getMessage()}"])

            }           
            job.config.put(key, settingJson)

        } else {
            JobAPIService.updateJobLogs(context, job.id, ['No pattern config found. All Applications will be scanned'])

        }

    }

}
