/*
 * Stand-in for AMF's resolution pipelines (amf.client.resolve), which are not served here:
 * resolve() replaces each local "$ref" object ("#/definitions/X", "#/components/schemas/X") with
 * the node it points to, in place.
 */
package amf.client.resolve

import amf.client.model.document.Document
import amf.client.model.domain.ArrayNode
import amf.client.model.domain.DataNode
import amf.client.model.domain.ObjectNode
import amf.client.model.domain.ScalarNode

class Resolver {
    Document resolve(Document doc) {
        if (doc) inline(doc.encodes().dataNode(), doc.encodes().dataNode())
        doc
    }

    private static void inline(DataNode node, ObjectNode root) {
        Map<String, DataNode> children = node.children()
        children.each { key, child ->
            DataNode target = target(child, root)
            if (target) {
                if (node instanceof ObjectNode) node.properties().put(key, target)
                else if (node instanceof ArrayNode) node.members().set(key as int, target)
            } else {
                inline(child, root)
            }
        }
    }

    private static DataNode target(DataNode node, ObjectNode root) {
        if (!(node instanceof ObjectNode)) return null
        def ref = node.properties().get('$ref')
        if (!(ref instanceof ScalarNode) || !ref.value().toString().startsWith('#/')) return null
        DataNode found = root
        ref.value().toString().substring(2).split('/').each { found = found?.children()?.get(it.replace('~1', '/')) }
        found
    }
}

/**
 * All four resolvers here run the same local $ref inlining and nothing specific to their spec,
 * whereas AMF's RAML resolution also applies traits and resource types.
 */
class Raml08Resolver extends Resolver {}

class Raml10Resolver extends Resolver {}

class Oas20Resolver extends Resolver {}

class Oas30Resolver extends Resolver {}
