/*
 * Stand-in for the falcon GraphQL service, which cannot be had here. A JDK HTTP server takes the
 * POSTs GraphQLClient sends, graphql-java parses each query, and every root field is answered by
 * a resolver below from an in-memory store seeded from data.json (organizations, active profiles,
 * rules, metrics, checkpoints, job types, agents, settings); what is written is kept and returned
 * when read, and replies hold only the fields the query selects. Sign-in is a plain stand-in: any
 * non-empty security token gets a session token. The licence query always refuses (no licensed
 * modules). Start: java -cp <classpath> stubs.graphql.FalconGraphQLServer [port] [data.json]
 */
package stubs.graphql

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import graphql.language.Field
import graphql.language.OperationDefinition
import graphql.language.SelectionSet
import graphql.language.VariableReference
import graphql.parser.Parser
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.time.Instant

class FalconGraphQLServer {
    static final Map SEVERITIES = [RS002: 'minorIssues', RS003: 'infoIssues', RS001: 'majorIssues', RS005: 'blockerIssues', RS004: 'criticalIssues']
    static final Map CATEGORIES = [RC001: 'totalVulnerabilities', RC002: 'totalBugs', RC004: 'totalCodeSmells', RC003: 'totalSecurityHotspots']

    final Map<String, Map<String, Map>> store = [:].withDefault { [:] }
    final Map seed
    int nextId = 1
    HttpServer server

    FalconGraphQLServer(File dataFile) {
        seed = new JsonSlurper().parse(dataFile) as Map
        seed.each { table, rows -> if (rows instanceof List) rows.each { save(table, it) } }
    }

    static void main(String[] args) {
        int port = args ? args[0] as int : 4000
        new FalconGraphQLServer(new File(args.length > 1 ? args[1] : 'stubs/graphql/data.json')).start(port)
        println "Falcon GraphQL stand-in listening on http://localhost:$port/api/graphql"
    }

    FalconGraphQLServer start(int port) {
        server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
        server.createContext('/') { exchange ->
            synchronized (this) {
                sendJson(exchange, 200, execute(new JsonSlurper().parse(exchange.requestBody) as Map))
            }
        }
        server.start()
        return this
    }

    // Writes the reply as a JSON body with the given status and closes the exchange.
    static void sendJson(HttpExchange exchange, int status, reply) {
        byte[] body = JsonOutput.toJson(reply).getBytes('UTF-8')
        exchange.responseHeaders.add('content-type', 'application/json')
        exchange.sendResponseHeaders(status, body.length)
        exchange.responseBody.withCloseable { it.write(body) }
    }

    void stop() {
        server?.stop(0)
    }

    Map execute(Map request) {
        try {
            // Only the first operation in the document runs. Any operationName is ignored, and the
            // document is never validated against a schema. A GraphQL server following the
            // specification would instead pick the operation by name and reject an invalid
            // document before running it.
            def operation = Parser.parse(request.query as String).getDefinitionsOfType(OperationDefinition)[0]
            Map data = [:]
            operation.selectionSet.selections.each { Field field ->
                Closure resolver = resolvers[field.name]
                if (!resolver) throw new IllegalArgumentException("Unknown field ${field.name}")
                // Each variable reference is looked up by name in request.variables, without
                // default values or type coercion. Literal arguments are read through their value
                // property, with no check against declared argument types.
                Map args = field.arguments.collectEntries { arg ->
                    [arg.name, arg.value instanceof VariableReference ? request.variables?.get(arg.value.name) : arg.value.value]
                }
                // Each root field is resolved in turn, and the result is projected through its
                // selection set under its alias or name. An unknown root field fails the whole
                // request, as does any fragment.
                data[field.alias ?: field.name] = project(resolver(args), field.selectionSet)
            }
            return [data: data]
        } catch (Exception e) {
            // Any failure returns only an errors list with no data at all. The GraphQL
            // specification instead nulls just the failing field and still returns the data
            // resolved for the other fields.
            return [errors: [[message: e.message]]]
        }
    }

    static def project(value, SelectionSet selectionSet) {
        if (value == null || selectionSet == null) return value
        if (value instanceof Collection) return value.collect { project(it, selectionSet) }
        // Selections are treated as plain fields, so fragment spreads and inline fragments are not
        // supported here. A selected field that the stored row lacks comes back as null, where a
        // schema-checked server would reject the query. There is no __typename either.
        return selectionSet.selections.collectEntries { Field f -> [f.alias ?: f.name, project(value[f.name], f.selectionSet)] }
    }

    Map save(String table, Map row) {
        String id = row.id ?: "${table}-${nextId++}"
        Map stored = store[table].computeIfAbsent(id) { [id: id] }
        row.each { k, v -> if (k != 'id') stored[k] = v }
        stored.modifiedAt = Instant.now().toString()
        return stored
    }

    Map find(String table, id) {
        return store[table][id as String]
    }

    List rows(String table, Closure where = { true }) {
        return store[table].values().findAll(where) as List
    }

    // Saves the row over the first stored row that same accepts, or as a new row.
    Map saveOver(String table, Map row, Closure same) {
        Map existing = rows(table, same)[0]
        return [row: save(table, (existing ? [id: existing.id] : [:]) + row), isNew: !existing]
    }

    // Filters are ANDed: values is a list to be in, otherwise eq (default), gte or lt on the text.
    static List filter(List rows, List filters) {
        return rows.findAll { row ->
            filters.every { f ->
                String actual = row[f.key]?.toString()
                if (f.values != null) return actual in f.values*.toString()
                String expected = f.value?.toString()
                switch (f.operator) {
                    case 'gte': return actual != null && actual >= expected
                    case 'lt': return actual != null && actual < expected
                    default: return actual == expected
                }
            }
        }
    }

    static Map page(List rows, Map paginate) {
        int limit = paginate?.limit ?: 100
        int offset = paginate?.offset ?: 0
        List sorted = paginate?.orderBy ? rows.sort(false) { it[paginate.orderBy]?.toString() } : rows
        if (paginate?.dir == 'desc') sorted = sorted.reverse()
        return [data: sorted.drop(offset).take(limit), total: rows.size(), page: offset.intdiv(limit) + 1]
    }

    Closure create(String table) {
        return { Map a -> save(table, (a.input ?: a.request) as Map) }
    }

    Closure createAll(String table) {
        return { Map a -> a.request.collect { save(table, it as Map) }.size() }
    }

    Closure update(String table) {
        return { Map a -> save(table, [id: a.id] + ((a.input ?: a.request ?: [:]) as Map)) }
    }

    Closure get(String table) {
        return { Map a -> find(table, a.id) }
    }

    Map withApplication(Map row) {
        Map app = find('applications', row.appId)
        return row + [jobType: find('jobTypes', row.typeId ?: find('jobs', row.jobId)?.typeId), organization: find('organizations', row.orgId),
                      environment: find('environments', row.envId), application: app ? app + [appType: [id: app.appTypeId]] : null]
    }

    Map issueStats(List issues, Map stats) {
        stats.totalIssues = issues.size()
        (SEVERITIES + CATEGORIES).each { id, key -> stats[key] = issues.count { it.severityId == id || it.categoryId == id } }
        return stats
    }

    final Map<String, Closure> resolvers = [
            // sign-in and licence
            federatedLogin                  : { Map a -> a.request?.code ? [token: UUID.randomUUID().toString()] : [errorCode: '401', message: 'Invalid token'] },
            license                         : { Map a -> [status: 'Inactive', config: '{"modules":[]}'] },
            serverVersion                   : { Map a -> seed.serverVersion },
            // applications and tags
            configureApplications           : { Map a ->
                a.request.collect { Map r ->
                    saveOver('applications', r.app + [mainApp: [name: r.mainAppName, appIdentifier: r.mainAppIdentifier, source: r.source],
                                                      applicationDetail: r.appDetails, permissions: null]) { it.extId == r.app.extId && it.orgId == r.app.orgId }.row
                }
            },
            updateApplication               : { Map a -> save('applications', [id: a.id] + a.input + (a.mainApp ? [mainApp: a.mainApp] : [:])) },
            updateApplicationLicenseModuleKey: { Map a -> save('applications', [id: a.id, appTypeId: a.appTypeId, moduleKey: a.moduleKey]) },
            configureApplicationTags        : { Map a ->
                a.request.collect { Map t ->
                    saveOver('applicationTags', t) { it.appId == t.appId && it.key == t.key && it.value == t.value && it.type == t.type }.row
                }
            },
            updateDeletedApplications       : { Map a -> rows('applications') { !(it.extId in a.request.extIds) && it.source == a.request.source }.each { it.isDeleted = true }.size() },
            markDeletedApplicationsByExtIds : { Map a -> rows('applications') { it.extId in a.extIds }.each { it.isDeleted = true }.size() },
            appCountView                    : { Map a ->
                [appTypeCount  : rows('applications') { !it.isDeleted }.groupBy { it.appTypeId }.collect { id, apps -> [appTypeId: id, count: apps.size()] },
                 appTypeAllowed: seed.appTypeAllowed]
            },
            applicationByIds                : { Map a -> a.ids.collect { find('applications', it) }.findAll() },
            application                     : { Map a ->
                Map app = find('applications', a.id)
                app ? app + [organization: find('organizations', app.orgId), applicationTag: rows('applicationTags') { it.appId == app.id }] : null
            },
            allApplications                 : { Map a -> page(filter(rows('applications') { !it.isDeleted }, a.filters ?: []), a.paginate) },
            applicationsByExtIds            : { Map a -> rows('applications') { it.extId in a.extIds } },
            // settings, profiles and rules
            globalSettingByKey              : { Map a -> rows('settings') { it.key == a.key }[0] },
            globalSettingById               : get('settings'),
            getMergedRuleSetting            : { Map a -> rows('settings') { it.key == a.key && (!it.languageId || it.languageId == a.languageId) }[0] },
            getActiveProfile                : { Map a -> rows('activeProfiles') { it.languageId == a.languageId }[0] },
            ruleProfileRules                : { Map a ->
                List profileRules = find('ruleProfiles', a.ruleProfileId)?.ruleIds?.collect { [rule: find('rules', it)] + find('rules', it) } ?: []
                Map result = page(filter(profileRules, a.filters ?: []), a.paginate)
                result.data = result.data.collect { [id: it.id, rule: it.rule] }
                result
            },
            rules                           : { Map a -> page(filter(rows('rules'), a.filters ?: []), a.paginate) },
            orgSettingByOrgId               : { Map a -> rows('orgSettings') { it.orgId == a.orgId && it.languageId == a.languageId }[0] },
            masterLookupByType              : { Map a -> rows('masterLookups') { it.type == a.type } },
            // scans, issues, metrics and quality gates
            createScan                      : create('scans'),
            updateScan                      : update('scans'),
            scan                            : get('scans'),
            createScanProfile               : create('scanProfiles'),
            createIssues                    : createAll('issues'),
            updateScanStatByProfileId       : { Map a -> save('scanStats', [id: a.scanProfileId] + a.request) },
            scanStatsByAppId                : { Map a ->
                Map app = find('applications', a.applicationId)
                List profileIds = rows('scanProfiles') { it.scanId == app?.lastScanId }*.id
                issueStats(rows('issues') { it.scanProfileId in profileIds }, [appName: app?.name])
            },
            metricProfileMetrics            : { Map a ->
                List metrics = find('metricProfiles', a.metricProfileId)?.metricIds?.collect { [id: "${a.metricProfileId}-$it", metric: find('metrics', it), isActive: true] } ?: []
                page(filter(metrics, a.filters ?: []), a.paginate)
            },
            publishScanMetrics              : createAll('scanMetrics'),
            publishScanAggMetrics           : { Map a ->
                a.request.each { Map m -> save('scanAggMetrics', [id: "${m.scanProfileId}:${m.metricId}:${m.target ?: ''}"] + m) }.size()
            },
            metricAggregateByProfileId      : { Map a -> rows('scanAggMetrics') { it.scanProfileId == a.profileId && !it.target } },
            checkpoint                      : get('checkpoints'),
            createScanCheckpoint            : { Map a ->
                Map profile = find('scanProfiles', a.request.scanProfileId)
                if (profile?.scanId) save('scans', [id: profile.scanId, checkpointStatus: a.request.checkpointStatus])
                save('scanCheckpoints', a.request)
            },
            createComplianceValidations     : createAll('complianceValidations'),
            // jobs, executions, agents and commands
            jobType                         : get('jobTypes'),
            updateAgentJobType              : update('agentJobTypes'),
            agentJobTypes                   : { Map a ->
                page(rows('agentJobTypes') { it.agentId == a.agentId }.collect { it + [jobType: find('jobTypes', it.jobTypeId)] }, a.paginate)
            },
            jobs                            : { Map a -> page(filter(rows('jobs'), a.filters ?: []).collect { withApplication(it) }, a.paginate) },
            createJob                       : create('jobs'),
            configureMultiOrgJobs           : create('jobs'),
            updateJobStatus                 : update('jobs'),
            updateJobLogs                   : { Map a -> save('jobs', [id: a.id, logs: (find('jobs', a.id)?.logs ?: []) + a.logs]) },
            addJobLogs                      : { Map a -> save('jobExecutions', [id: a.id, logs: (find('jobExecutions', a.id)?.logs ?: []) + [a.logs]]) },
            scheduleJobExecutions           : { Map a -> a.request.collect { save('jobExecutions', it) } },
            allocateJobExecutions           : { Map a ->
                List idle = rows('agentWorkers') { it.isEnabled && !rows('jobExecutions') { e -> e.workerId == it.id && e.status in ['Pending', 'Running'] } }
                List pending = rows('jobExecutions') { it.status == 'Pending' && !it.workerId }
                [idle, pending].transpose().each { worker, execution -> execution.workerId = worker.id }.size()
            },
            jobExecutionByWorker            : { Map a ->
                rows('jobExecutions') { it.workerId == a.workerId && it.status == 'Pending' }.collect { Map e ->
                    withApplication(e) + [job: [jobType: find('jobTypes', find('jobs', e.jobId)?.typeId)]]
                }
            },
            updateJobExecution              : update('jobExecutions'),
            agent                           : { Map a ->
                Map agent = find('agents', a.id)
                agent ? agent + [agentWorkers: rows('agentWorkers') { it.agentId == a.id }, agentSchedulers: rows('agentSchedulers') { it.agentId == a.id }] : null
            },
            allocateCloudAgent              : { Map a ->
                rows('agents') { it.macId == a.macId }[0] ?: save('agents', [macId: a.macId, secret: UUID.randomUUID().toString(), status: 'Running'])
            },
            updateAgentHeartBeat            : { Map a ->
                Map agent = save('agents', [id: a.id, lastHeartBeat: Instant.now().toString(), status: 'Running'])
                agent + [agentJobTypes: rows('agentJobTypes') { it.agentId == a.id }, agentWorkers: rows('agentWorkers') { it.agentId == a.id }]
            },
            stopAgent                       : { Map a -> save('agents', [id: a.id, status: 'Stopped']) },
            updatePublisherLastSync         : { Map a -> save('publisherSyncs', [id: 'publisher', lastSyncTime: a.lasySyncTime]) },
            updateSchedulerLastSync         : { Map a -> save('schedulerSyncs', [id: a.jobTypeId, lastSyncTime: a.lasySyncTime]) },
            updateAgentWorker               : update('agentWorkers'),
            resetAgentWorkers               : { Map a -> rows('agentWorkers') { it.agentId == a.agentId }.each { it.status = 'Idle' }.size() },
            updateAgentLogs                 : { Map a -> save('agents', [id: a.id, logs: (a.overwrite ? [] : (find('agents', a.id)?.logs ?: [])) + a.logs]) },
            pendingCommands                 : { Map a -> page(filter(rows('agentCommands') { it.agentId == a.agentId && it.status == 'Pending' }, a.filters ?: []), a.paginate) },
            updateAgentCommand              : update('agentCommands'),
            updateCodeGenAgentLogs          : update('codeGenAgentLogs'),
            codeGenAgentLogsAppendGitDiff   : { Map a -> save('codeGenAgentLogs', [id: a.id, gitDiff: (find('codeGenAgentLogs', a.id)?.gitDiff ?: '') + a.gitDiff]) },
            codeGenAgentLog                 : get('codeGenAgentLogs'),
            createEntityFileStore           : create('entityFileStores'),
            entityFileStore                 : get('entityFileStores'),
            // organizations, environments, roles and notifications
            onBoardOrganizations            : { Map a ->
                a.request.collect { Map o ->
                    Map saved = saveOver('organizations', o) { it.extId == o.extId }
                    [org: saved.row, isNew: saved.isNew]
                }
            },
            configureEnvironments           : { Map a ->
                a.request.collect { Map e ->
                    Map saved = saveOver('environments', e + [orgId: a.orgId]) { it.extId == e.extId && it.orgId == a.orgId }
                    [env: saved.row, isNew: saved.isNew]
                }
            },
            organizations                   : { Map a -> rows('organizations') },
            organization                    : get('organizations'),
            environments                    : { Map a -> rows('environments').collect { [environment: it] } },
            createRoleWithAllPermissions    : { Map a -> save('roles', a.request + [type: a.type]) },
            createNotification              : { Map a -> save('notifications', a.request + [moduleKey: a.moduleKey, eventId: a.eventId, identifier: a.identifier]) != null }
    ]
}
