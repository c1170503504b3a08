package com.obmevan

import com.obmevan.agent.job.util.dto.Agent
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.dto.Environment
import com.obmevan.agent.job.util.dto.Organization
import com.obmevan.agent.job.util.dto.User
import com.obmevan.agent.job.util.services.Logger
import com.obmevan.falcon.scan.core.dto.ScanContext
import com.obmevan.falcon.scan.core.dto.ScanContextBuilder
import stubs.graphql.FalconGraphQLServer

/** One GraphQL stand-in for the whole test run, contexts pointed at it, and project folders. */
class StandIns {
    static final String ORG_ID = 'clpblj8q50042y3023zn7epsp'
    static final FalconGraphQLServer SERVICE = new FalconGraphQLServer(new File('stubs/graphql/data.json')).start(0)
    static final String SERVICE_HOST = "http://localhost:${SERVICE.server.address.port}"

    /**
     * Values are merged after serviceUrl, so a caller can replace it, as one test does to reach a
     * closed port.
     */
    static Context context(Map values = [:]) {
        return Context.builder().user(new User())
                .organization(Organization.builder().id(ORG_ID).build())
                .environment(Environment.builder().id('1001').build())
                .agent(Agent.builder().id('agent-1').secret('local-agent-secret').config([:]).build())
                .context([serviceUrl: SERVICE_HOST + '/api/graphql'] + values)
                .logger(logger([]))
                .build()
    }

    static ScanContext scanContext(String moduleKey, String projectKey, Map config = [:], List logs = []) {
        return new ScanContextBuilder().moduleKey(moduleKey).projectKey(projectKey).config(config)
                .context(context(queryColumns: 'fixCode')).logger(logger(logs)).build()
    }

    static Logger logger(List logs) {
        return [log: { String message, String severity, extra = null -> logs << "$severity $message".toString() }] as Logger
    }

    static File project(Map<String, String> files) {
        File dir = File.createTempDir()
        files.each { path, text -> new File(dir, path).with { parentFile.mkdirs(); it.text = text } }
        return dir
    }

    static List rows(String table, Closure where = { true }) {
        return SERVICE.rows(table, where)
    }
}
