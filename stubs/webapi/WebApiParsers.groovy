/*
 * Stand-in for the webapi-parser entry points (webapi.Raml08, Raml10, Oas20, Oas30,
 * WebApiDocument), whose AMF runtime is not served here. parse reads a RAML or OAS file (YAML or
 * JSON) with snakeyaml into the amf.client.model.domain node tree, keeping each node's line;
 * generateString / generateYamlString write that tree back as RAML, JSON or YAML.
 */
package webapi

import amf.client.model.document.Document
import amf.client.model.domain.ArrayNode
import amf.client.model.domain.DataNode
import amf.client.model.domain.ObjectNode
import amf.client.model.domain.ScalarNode
import amf.client.model.domain.WebApi

import groovy.json.JsonOutput

import java.util.concurrent.CompletableFuture

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.nodes.Tag

class WebApiDocument extends Document {
}

class SpecIO {
    static CompletableFuture<WebApiDocument> parse(String url, String vendor) {
        CompletableFuture.supplyAsync {
            // This stub reads only a local file URI and does not follow !include or $ref
            // references, while webapi-parser can also load remote URLs and resolves those
            // references.
            File file = new File(new URI(url))
            Node root = file.withReader('UTF-8') { new Yaml().compose(it) }
            if (!(root instanceof MappingNode)) throw new IllegalArgumentException("Not a ${vendor} document: ${url}")
            String location = file.toURI().toString()
            ObjectNode node = toNode(root, location) as ObjectNode
            node.assignIds(location + '#', location)
            new WebApiDocument(webApi: new WebApi(root: node, vendor: vendor), location: location, specId: vendor)
        }
    }

    static CompletableFuture<String> generate(Document doc, String format) {
        CompletableFuture.supplyAsync {
            Object plain = doc.encodes().dataNode().toPlain()
            if (format == 'json') return JsonOutput.prettyPrint(JsonOutput.toJson(plain)) + '\n'
            DumperOptions options = new DumperOptions(defaultFlowStyle: DumperOptions.FlowStyle.BLOCK, indent: 2)
            String yaml = new Yaml(options).dump(plain)
            format == 'yaml' ? yaml : "#%${format}\n" + yaml
        }
    }

    private static DataNode toNode(Node node, String location) {
        DataNode result
        if (node instanceof MappingNode) {
            result = new ObjectNode()
            node.value.each { result.properties().put(it.keyNode.value.toString(), toNode(it.valueNode, location)) }
        } else if (node instanceof SequenceNode) {
            result = new ArrayNode(members: node.value.collect { toNode(it, location) })
        } else {
            result = new ScalarNode(scalar(node))
        }
        result.position.start.line = node.startMark.line + 1
        result.position.start.column = node.startMark.column
        result.annotations.location = location
        result
    }

    private static Object scalar(Node node) {
        String text = node.value
        switch (node.tag) {
            case Tag.INT: return text.toBigInteger()
            case Tag.FLOAT: return text.toBigDecimal()
            case Tag.BOOL: return text.toBoolean()
            case Tag.NULL: return null
            default: return text
        }
    }
}

class Raml08 {
    static CompletableFuture<WebApiDocument> parse(String url) { SpecIO.parse(url, 'RAML 0.8') }

    static CompletableFuture<String> generateString(Document doc) { SpecIO.generate(doc, 'RAML 0.8') }
}

class Raml10 {
    static CompletableFuture<WebApiDocument> parse(String url) { SpecIO.parse(url, 'RAML 1.0') }

    static CompletableFuture<String> generateString(Document doc) { SpecIO.generate(doc, 'RAML 1.0') }
}

class Oas20 {
    static CompletableFuture<WebApiDocument> parse(String url) { SpecIO.parse(url, 'OAS 2.0') }

    /**
     * In this stub, parseYaml does the same as parse, because snakeyaml reads both JSON and YAML.
     * In webapi-parser, parse takes JSON and parseYaml takes YAML.
     */
    static CompletableFuture<WebApiDocument> parseYaml(String url) { SpecIO.parse(url, 'OAS 2.0') }

    static CompletableFuture<String> generateString(Document doc) { SpecIO.generate(doc, 'json') }

    static CompletableFuture<String> generateYamlString(Document doc) { SpecIO.generate(doc, 'yaml') }
}

class Oas30 {
    static CompletableFuture<WebApiDocument> parse(String url) { SpecIO.parse(url, 'OAS 3.0') }

    static CompletableFuture<WebApiDocument> parseYaml(String url) { SpecIO.parse(url, 'OAS 3.0') }

    static CompletableFuture<String> generateString(Document doc) { SpecIO.generate(doc, 'json') }

    static CompletableFuture<String> generateYamlString(Document doc) { SpecIO.generate(doc, 'yaml') }
}
