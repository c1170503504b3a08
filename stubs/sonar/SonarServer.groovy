/*
 * Stand-in for a SonarQube server and for the analyzer licence server, which cannot be had here.
 * A JDK HTTP server answers the web API paths that the analyzer core calls (rules, quality profiles,
 * settings, organizations, project search) from data.json beside it, filtering and paging by the
 * query. Every call but the licence one needs an Authorization header with a known token or login
 * (Basic, or Bearer with a token) and gets 401 without it. The licence path is the licence
 * server's stand-in and always refuses: a non-zero header.code and no modules.
 * Start: java -cp <classpath> stubs.sonar.SonarServer [port] [data.json]
 */
package stubs.sonar

import com.sun.net.httpserver.HttpServer
import groovy.json.JsonSlurper
import stubs.graphql.FalconGraphQLServer

class SonarServer {
    static final String LICENCE_PATH = '/p/api/v2/license/privileges'

    final Map data
    HttpServer server

    SonarServer(File dataFile) {
        data = new JsonSlurper().parse(dataFile) as Map
    }

    static void main(String[] args) {
        int port = args ? args[0] as int : 9000
        new SonarServer(new File(args.length > 1 ? args[1] : 'stubs/sonar/data.json')).start(port)
        println "SonarQube and licence server stand-in listening on http://localhost:$port"
    }

    SonarServer start(int port) {
        server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
        server.createContext('/') { exchange ->
            String path = exchange.requestURI.path
            String login = login(exchange.requestHeaders.getFirst('Authorization'))
            Closure handler = handlers[path]
            int status = 200
            def reply
            if (path == LICENCE_PATH) {
                reply = [header: [code: 403, message: 'No licence is granted'], body: [:]]
            } else if (!login) {
                status = 401
                reply = [errors: [[msg: 'Authentication is required']]]
            } else if (!handler) {
                status = 404
                reply = [errors: [[msg: "Unknown url : $path"]]]
            } else {
                reply = handler(params(exchange.requestURI.rawQuery), login)
            }
            FalconGraphQLServer.sendJson(exchange, status, reply)
        }
        server.start()
        return this
    }

    void stop() {
        server?.stop(0)
    }

    // A token is sent as the Basic login with an empty password, or as a Bearer token.
    String login(String authorization) {
        if (authorization?.startsWith('Basic ')) {
            String[] pair = new String(authorization.substring(6).decodeBase64(), 'UTF-8').split(':', 2)
            return data.tokens[pair[0]] ?: (pair.length > 1 && data.users[pair[0]] == pair[1] ? pair[0] : null)
        }
        return authorization?.startsWith('Bearer ') ? data.tokens[authorization.substring(7)] : null
    }

    static Map params(String rawQuery) {
        return (rawQuery ?: '').split('&').findAll().collectEntries {
            String[] pair = it.split('=', 2)
            [URLDecoder.decode(pair[0], 'UTF-8'), pair.length > 1 ? URLDecoder.decode(pair[1], 'UTF-8') : '']
        }
    }

    static List page(List items, Map q) {
        int size = (q.ps ?: 100) as int
        return items.drop((((q.p ?: 1) as int) - 1) * size).take(size)
    }

    // Clauses joined by "and": languages=a,b (any of them) and query="text" (in the key or name).
    static boolean matches(Map project, String filter) {
        return (filter ? filter.split(/(?i)\s+and\s+/) : []).every { String clause ->
            String[] pair = clause.split('=', 2)*.trim()
            String value = pair.length > 1 ? pair[1].replaceAll(/^"|"$/, '') : ''
            switch (pair[0]) {
                case 'languages': return value.split(',').any { it.trim() in project.languages }
                case 'query': return project.key.contains(value) || project.name.toLowerCase().contains(value.toLowerCase())
                default: return false
            }
        }
    }

    final Map<String, Closure> handlers = [
            '/api/rules/search'                 : { Map q, String login ->
                List rules = data.rules.findAll { Map r ->
                    (!q.languages || r.lang in q.languages.split(',')) &&
                            (!q.qprofile || q.activation == null || (q.activation == 'true') == r.actives.containsKey(q.qprofile)) &&
                            (q.is_template == null || (q.is_template == 'true') == (r.isTemplate as boolean))
                }
                if (q.s) rules = rules.sort(false) { it[q.s] }
                List shown = page(rules, q)
                [total  : rules.size(), p: (q.p ?: 1) as int, ps: (q.ps ?: 100) as int,
                 rules  : shown.collect { it.findAll { k, v -> k != 'actives' } },
                 actives: shown.collectEntries { Map r ->
                     [r.key, r.actives.findAll { !q.qprofile || it.key == q.qprofile }.collect { key, severity -> [qProfile: key, severity: severity] }]
                 }.findAll { it.value }]
            },
            '/api/qualityprofiles/search'       : { Map q, String login ->
                [profiles: data.qualityProfiles.findAll { (!q.language || it.language == q.language) && it.organization == q.organization }]
            },
            '/api/settings/values'              : { Map q, String login ->
                [settings: (q.keys ?: '').split(',').findAll { data.settings.containsKey(it) }.collect { key ->
                    def value = data.settings[key]
                    value instanceof List ? [key: key, values: value] : [key: key, value: value]
                }]
            },
            '/api/organizations/search'         : { Map q, String login ->
                [organizations: data.organizations.findAll { q.member != 'true' || login in it.members }.collect { [key: it.key, name: it.name] }]
            },
            '/api/components/search_projects'   : { Map q, String login ->
                List projects = data.projects.findAll { (!q.organization || it.organization == q.organization) && matches(it, q.filter) }
                [paging    : [pageIndex: (q.p ?: 1) as int, pageSize: (q.ps ?: 100) as int, total: projects.size()],
                 components: page(projects, q).collect { it.findAll { k, v -> k != 'languages' } }]
            }
    ]
}
