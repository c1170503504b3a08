/*
 * Stand-in for a Kubernetes cluster: fabric8's mock API server in CRUD mode on localhost, loaded
 * with the resources of a YAML file (cluster.yaml beside this file by default). The kubeconfig
 * beside it points fabric8's default configuration at port 6443.
 * Start: java -cp <classpath> stubs.kube.KubeMockServer [port] [resources.yaml]
 */
package stubs.kube

import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer
import io.fabric8.mockwebserver.Context
import io.fabric8.mockwebserver.MockWebServer

class KubeMockServer {
    static void main(String[] args) {
        int port = args ? args[0] as int : 6443
        start(port, new File(args.length > 1 ? args[1] : 'stubs/kube/cluster.yaml'))
        println "Kubernetes mock API listening on http://localhost:$port"
    }

    static KubernetesMockServer start(int port, File resources) {
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(), [:], new KubernetesCrudDispatcher(), false)
        server.init(InetAddress.getByName('localhost'), port)
        server.createClient().withCloseable { client ->
            resources.withInputStream { client.load(it).items().each { item -> client.resource(item).create() } }
        }
        return server
    }
}
