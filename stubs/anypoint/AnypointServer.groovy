/*
 * Stand-in for the Anypoint Platform (token, CloudHub, CloudHub 2.0 / RTF, hybrid servers,
 * Exchange and its asset GraphQL API), which cannot be had here. It listens on localhost as the
 * plain HTTP proxy that HttpClient reads from http.proxyHost / http.proxyPort: a CONNECT to the
 * platform host gets 200 and the tunnel is handed to an HTTPS server inside this process, which
 * speaks TLS with the self-signed key in anypoint.p12 beside this file (made with
 * keytool -genkeypair -alias anypoint -keyalg RSA -validity 36500 -dname CN=anypoint.mulesoft.com
 * -ext san=dns:anypoint.mulesoft.com -storetype PKCS12 -storepass anypoint-stand-in); plain
 * requests to loopback hosts are passed on, and anything else is refused. Answers come from
 * data.json beside this file: client id/secret pairs get bearer tokens, and every other call needs
 * one of them. The client trusts the key with -Djavax.net.ssl.trustStore=stubs/anypoint/anypoint.p12
 * -Djavax.net.ssl.trustStorePassword=anypoint-stand-in.
 * Start: java -cp <classpath> stubs.anypoint.AnypointServer [port] [data.json]
 */
package stubs.anypoint

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import graphql.language.Field
import graphql.language.OperationDefinition
import graphql.parser.Parser
import groovy.json.JsonSlurper
import stubs.graphql.FalconGraphQLServer

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import java.security.KeyStore

class AnypointServer {
    static final String HOST = 'anypoint.mulesoft.com'
    static final String KEYSTORE = 'stubs/anypoint/anypoint.p12'
    static final char[] PASSWORD = 'anypoint-stand-in'.toCharArray()
    static final byte[] FORBIDDEN = 'HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n'.bytes

    final Map data
    final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>())
    HttpsServer platform
    ServerSocket proxy

    AnypointServer(File dataFile) {
        data = new JsonSlurper().parse(dataFile) as Map
    }

    static void main(String[] args) {
        int port = args ? args[0] as int : 8888
        new AnypointServer(new File(args.length > 1 ? args[1] : 'stubs/anypoint/data.json')).start(port)
        println "Anypoint Platform stand-in: proxy on localhost:$port (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=$port)"
    }

    AnypointServer start(int port) {
        KeyStore keyStore = KeyStore.getInstance('PKCS12')
        new File(KEYSTORE).withInputStream { keyStore.load(it, PASSWORD) }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.defaultAlgorithm)
        keys.init(keyStore, PASSWORD)
        SSLContext tls = SSLContext.getInstance('TLS')
        tls.init(keys.keyManagers, null, null)
        platform = HttpsServer.create(new InetSocketAddress('localhost', 0), 0)
        platform.httpsConfigurator = new HttpsConfigurator(tls)
        platform.createContext('/') { HttpExchange exchange ->
            def (int status, reply) = answer(exchange)
            FalconGraphQLServer.sendJson(exchange, status, reply)
        }
        platform.start()
        proxy = new ServerSocket(port, 50, InetAddress.getByName('localhost'))
        Thread.startDaemon {
            while (!proxy.closed) {
                Socket client = proxy.accept()
                Thread.startDaemon { tunnel(client) }
            }
        }
        return this
    }

    void stop() {
        proxy?.close()
        platform?.stop(0)
    }

    int getPort() {
        return proxy.localPort
    }

    // Reads the request head, then relays the connection to the platform (CONNECT) or to a
    // loopback host (a plain request, sent on in origin form).
    void tunnel(Socket client) {
        client.withCloseable {
            InputStream input = new BufferedInputStream(client.inputStream)
            ByteArrayOutputStream head = new ByteArrayOutputStream()
            while (!head.toString('ISO-8859-1').endsWith('\r\n\r\n')) {
                int b = input.read()
                if (b < 0) return
                head.write(b)
            }
            String text = head.toString('ISO-8859-1')
            String[] requestLine = text.readLines()[0].split(' ')
            if (requestLine[0] == 'CONNECT') {
                if (requestLine[1].split(':')[0] != HOST) {
                    client.outputStream.write(FORBIDDEN)
                    return
                }
                client.outputStream.write('HTTP/1.1 200 Connection established\r\n\r\n'.bytes)
                relay(client, input, new Socket('localhost', platform.address.port), new byte[0])
                return
            }
            URI target = new URI(requestLine[1])
            if (!(target.host in ['localhost', '127.0.0.1', '[::1]'])) {
                client.outputStream.write(FORBIDDEN)
                return
            }
            String path = target.rawPath + (target.rawQuery ? '?' + target.rawQuery : '')
            byte[] first = text.replaceFirst(' \\S+ ', " ${path.replace('$', '\\$')} ").getBytes('ISO-8859-1')
            relay(client, input, new Socket(target.host, target.port < 0 ? 80 : target.port), first)
        }
    }

    static void relay(Socket client, InputStream input, Socket server, byte[] first) {
        server.withCloseable {
            server.outputStream.write(first)
            Thread.startDaemon {
                try {
                    input.transferTo(server.outputStream)
                    server.shutdownOutput()
                } catch (IOException ignored) {
                    server.close()
                }
            }
            try {
                server.inputStream.transferTo(client.outputStream)
            } catch (IOException ignored) {
            }
        }
    }

    List answer(HttpExchange exchange) {
        String path = exchange.requestURI.path
        String body = exchange.requestBody.text
        if (path == '/accounts/api/v2/oauth2/token') {
            Map form = body.split('&').collectEntries { it.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') } }
            if (!data.clients.any { it.clientId == form.client_id && it.clientSecret == form.client_secret }) {
                return [401, [error: 'invalid_client']]
            }
            String token = UUID.randomUUID().toString()
            tokens << token
            // Tokens stay in the set for the life of the server and expires_in is never enforced,
            // whereas the platform stops accepting an access token once it has expired.
            return [200, [access_token: token, token_type: 'bearer', expires_in: 3600]]
        }
        String authorization = exchange.requestHeaders.getFirst('Authorization')
        if (!authorization?.toLowerCase()?.startsWith('bearer ') || !(authorization.substring(7) in tokens)) {
            return [401, [message: 'Unauthorized']]
        }
        String org = exchange.requestHeaders.getFirst('X-Anypnt-Org-Id')
        String env = exchange.requestHeaders.getFirst('X-Anypnt-Env-Id')
        def matcher
        def reply = null
        if ((matcher = path =~ '^/cloudhub/api/v2/applications/([^/]+)$')) {
            reply = find('cloudhubApplications', org, env) { it.domain == matcher[0][1] }?.findAll { it.key != 'schedules' }
        } else if ((matcher = path =~ '^/cloudhub/api/applications/([^/]+)/schedules$')) {
            reply = find('cloudhubApplications', org, env) { it.domain == matcher[0][1] }?.schedules
        } else if ((matcher = path =~ '^/amc/adam/api/organizations/([^/]+)/environments/([^/]+)/deployments/([^/]+)$')) {
            reply = find('deployments', matcher[0][1], matcher[0][2]) { it.id == matcher[0][3] }?.findAll { it.key != 'schedulers' }
        } else if ((matcher = path =~ '^/amc/application-manager/api/v2/organizations/([^/]+)/environments/([^/]+)/deployments/([^/]+)/schedulers$')) {
            List schedulers = find('deployments', matcher[0][1], matcher[0][2]) { it.id == matcher[0][3] }?.schedulers
            reply = schedulers == null ? null : [items: schedulers, total: schedulers.size()]
        } else if ((matcher = path =~ '^/hybrid/api/v1/applications/([^/]+)$')) {
            Map application = find('hybridApplications', org, env) { it.id as String == matcher[0][1] }
            reply = application ? [data: application] : null
        } else if ((matcher = path =~ '^/exchange/api/v2/assets/([^/]+)/([^/]+)/([^/]+)/portal/pages$')) {
            reply = asset(matcher[0][1], matcher[0][2], matcher[0][3])?.pages
        } else if (path == '/graph/api/v2/graphql') {
            Map request
            try {
                request = new ObjectMapper().readValue(body, Map)   // strict JSON, as the platform reads it
            } catch (JsonProcessingException e) {
                return [400, [message: e.originalMessage]]
            }
            // Only the first operation of the query document is answered, operationName and
            // variables in the request are not read, and argument values are taken only as
            // literals. A GraphQL server such as the platform's selects the operation by name and
            // substitutes variables.
            def query = Parser.parse(request.query as String)
            reply = [data: query.getDefinitionsOfType(OperationDefinition)[0].selectionSet.selections.collectEntries { Field field ->
                Map args = field.arguments.collectEntries { [it.name, it.value.value] }
                [field.alias ?: field.name, FalconGraphQLServer.project(asset(args.groupId, args.assetId, args.version), field.selectionSet)]
            }]
        }
        return reply == null ? [404, [message: "Not found: $path"]] : [200, reply]
    }

    Map find(String table, String org, String env, Closure where) {
        return data[table].find { it.orgId == org && it.envId == env && where(it) }
    }

    Map asset(String groupId, String assetId, String version) {
        return data.exchangeAssets.find { it.groupId == groupId && it.assetId == assetId && it.version == version }
    }
}
