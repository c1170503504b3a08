/*
 * Stand-in for the AMF domain model (amf.client.model.domain), which is not served here. A parsed
 * specification is a tree of ObjectNode / ArrayNode / ScalarNode that keeps each node's id, file and
 * line; WebApi wraps the root node and lists the endpoints. Written for this project from its callers.
 */
package amf.client.model.domain

class Point {
    int line
    int column

    int line() { line }

    int column() { column }
}

class Position {
    Point start = new Point()

    Point start() { start }
}

class Annotations {
    String location

    Optional<String> location() { Optional.ofNullable(location) }
}

abstract class DataNode {
    String id
    Annotations annotations = new Annotations()
    Position position = new Position()

    String id() { id }

    Annotations annotations() { annotations }

    Position position() { position }

    abstract Object toPlain()

    /** Gives this node and its children ids under the parent id, so findById can reach them. */
    void assignIds(String nodeId, String location) {
        id = nodeId
        annotations.location = annotations.location ?: location
        children().each { key, child -> child.assignIds(childId(nodeId, key), location) }
    }

    /** A child's id is its parent's id and its key, with "/" in the key escaped as in a URI. */
    static String childId(String parentId, String key) {
        parentId + '/' + key.replace('/', '%2F')
    }

    Map<String, DataNode> children() { [:] }
}

class ScalarNode extends DataNode {
    Object value

    ScalarNode() {}

    ScalarNode(Object value) { this.value = value }

    Object value() { value }

    Object toPlain() { value }
}

class ArrayNode extends DataNode {
    List<DataNode> members = []

    List<DataNode> members() { members }

    Object toPlain() { members*.toPlain() }

    Map<String, DataNode> children() {
        Map<String, DataNode> map = [:]
        members.eachWithIndex { m, i -> map.put(i.toString(), m) }
        map
    }
}

class ObjectNode extends DataNode {
    Map<String, DataNode> properties = new LinkedHashMap<>()

    Map<String, DataNode> properties() { properties }

    ObjectNode addProperty(String name, DataNode node) {
        properties.put(name, node)
        if (id) node.assignIds(childId(id, name), annotations.location)
        this
    }

    Object toPlain() { properties.collectEntries { k, v -> [(k): v?.toPlain()] } }

    Map<String, DataNode> children() { properties }
}

class EndPoint {
    String path
    ObjectNode node

    String path() { path }

    String id() { node?.id() }

    ObjectNode dataNode() { node }
}

class WebApi {
    ObjectNode root
    String vendor

    String id() { root.id() }

    ObjectNode dataNode() { root }

    Object name() { root.properties().get('title') ?: root.properties().get('info')?.properties()?.get('title') }

    List<EndPoint> endPoints() {
        if (vendor.startsWith('RAML')) return ramlEndPoints(root, '')
        ObjectNode paths = root.properties().get('paths') as ObjectNode
        paths ? paths.properties().collect { p, n -> new EndPoint(path: p, node: n as ObjectNode) } : []
    }

    private static List<EndPoint> ramlEndPoints(ObjectNode parent, String prefix) {
        parent.properties().findAll { k, v -> k.startsWith('/') && v instanceof ObjectNode }.collectMany { k, v ->
            [new EndPoint(path: prefix + k, node: v as ObjectNode)] + ramlEndPoints(v as ObjectNode, prefix + k)
        }
    }
}
