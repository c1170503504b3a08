/*
 * Parses a YAML file with SnakeYAML's node composer, which keeps source positions, and turns each
 * mapping document into nested maps that pair every key and list scalar with its 1-based line.
 * extractLineNumbers reads the file and passes each top-level mapping node to extractContent,
 * which recurses through nested mappings and sequences. extractPartLineNumbers is a separate
 * recursive walker that flattens a node into dotted paths. No state is shared; each recursion
 * passes its results along.
 */
package com.obmevan.k8s.core

import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.NodeTuple
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode

class LineNumberExtractor {

    /**
     * Converts the tuples of {@code mappingNode} into a map of key to a map holding the
     * 1-based line number of the key and its value (scalar text, nested map or list).
     */
    static def extractContent(def mappingNode) {
        def content = [:]
        for (tuple in mappingNode.value) {
            def value = null
            // A non-scalar key leaves the key empty, so every such entry in one mapping lands
            // under the same "" key and the last one wins.
            String key = ""
            Node valueNode = tuple.valueNode
            if (tuple.keyNode instanceof ScalarNode) {
                key = tuple.keyNode.value
            }
            else {
                value = []
                // Groovy's each on a single node visits that node once, so a complex key is
                // converted as one mapping.
                tuple.keyNode.each {keyNode ->
                    value.push(extractContent((MappingNode) keyNode))
                }
                // Clearing the value node skips the branches below, so the list built from the key
                // is what gets stored.
                valueNode = null
            }

            if (valueNode instanceof ScalarNode) {
                value = valueNode.value
            }
            else if (valueNode instanceof MappingNode) {
                value = extractContent(valueNode)
            }
            else if (valueNode instanceof SequenceNode) {
                SequenceNode sequenceNode = valueNode
                value = []
                for (Node childNode : sequenceNode.value) {
                    if (childNode instanceof ScalarNode) {
                        // Scalar list items get their own line wrapper; mapping items are
                        // converted as mappings, and any other item (a nested list) keeps its line
                        // and its text.
                        value.push([lineNumber: childNode.startMark.line + 1, value: childNode.value])
                    } else if (childNode instanceof MappingNode) {
                        value.push(extractContent(childNode))
                    } else {
                        value.push([lineNumber: childNode.startMark.line + 1, value: childNode.toString()])
                    }
                }
            } else if (valueNode != null) {
                // Any other non-null node kind is stored as its toString text.
                value = valueNode.toString()
            }
            // SnakeYAML marks are 0-based, so a key on the file's first line records lineNumber 1.
            content.put(key, [lineNumber: tuple.keyNode.startMark.line + 1, value: value])
        }

        return content
    }

    /**
     * Walks {@code node} recursively and puts the 1-based line number of every part into
     * {@code lineNumbers}, keyed by its dotted path (with [index] for sequence items) below {@code path}.
     */
    static void extractPartLineNumbers(def node, String path, def lineNumbers) {
        if (node instanceof MappingNode) {
            MappingNode mappingNode = node
            for (NodeTuple tuple : mappingNode.value) {
                if (tuple.keyNode instanceof ScalarNode) {
                    String key = tuple.keyNode.value
                    int lineNumber = tuple.keyNode.startMark.line + 1
                    // For example, path "1" and key "metadata" give "1.metadata", and a nested
                    // "name" key gives "1.metadata.name".
                    String fullPath = path.isEmpty() ? key : path + "." + key
                    lineNumbers.put(fullPath, lineNumber)
                    extractPartLineNumbers(tuple.valueNode, fullPath, lineNumbers)
                }
                else {
                    tuple.keyNode.each {keyNode ->
                        extractPartLineNumbers(keyNode, path, lineNumbers)
                    }
                }
            }
        } else if (node instanceof SequenceNode) {
            SequenceNode sequenceNode = node
            int index = 0
            for (Node childNode : sequenceNode.value) {
                // For example, the first item under "1.spec.containers" gets the path
                // "1.spec.containers[0]".
                String indexedPath = path + "[" + index + "]"
                extractPartLineNumbers(childNode, indexedPath, lineNumbers)
                index++
            }
        } else if (node instanceof ScalarNode) {
            // A scalar value reuses its key's path, so it replaces the key's line with the value's
            // own line.
            lineNumbers.put(path, node.startMark.line + 1)
        }
    }

    /**
     * Reads every YAML document of {@code yamlFile} and returns a map from the start line
     * of each mapping document to its content as built by {@link #extractContent}.
     */
    static def extractLineNumbers(File yamlFile) throws Exception {
        Yaml yaml = new Yaml()
        def lineToContentMap = [:]

        try (Reader reader = new FileReader(yamlFile)) {
            // composeAll yields one root node per YAML document, and roots that are not mappings
            // are skipped.
            Iterable yamlNodes = yaml.composeAll(reader)
            for (Node node : yamlNodes) {
                if (node instanceof MappingNode) {
                    int lineNumber = node.startMark.line + 1
                    Map lineNumbers = new LinkedHashMap()
                    extractPartLineNumbers(node, "${lineNumber}", lineNumbers)
                    def content = extractContent(node)
                    lineToContentMap.put(lineNumber, content)
                }
            }
        }

        return lineToContentMap
    }
}
