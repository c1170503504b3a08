/*
 * Maps each key of a parsed JSON structure to its source line by walking maps and lists and
 * searching the lines with a regex from a moving start line.
 */
package com.obmevan.analyzer.core.scanner.logicapp

import java.util.regex.Pattern

class JsonPathLocator {

    /**
     * Maps each JSON path of the given structure to the 1-based line of its key in the source lines.
     */
    static Map<String, Integer> index(Object json, List<String> lines) {
        Map result = [:]
        traverse(json, "", lines, 0, result)
        return result
    }

    /**
     * Scalars add nothing. A key with no match is skipped along with its whole subtree.
     */
    private static void traverse(Object node, String path, List<String> lines, int startLine, Map<String, Integer> result) {
        if (node instanceof Map) {
            node.each { k, v ->
                int line = findLineScoped(k, lines, startLine)
                if (line != -1) {
                    // Nested keys join with dots, so {"a":{"b":1}} yields paths "a" and "a.b".
                    String currentPath = path ? "${path}.${k}" : k
                    result[currentPath] = line
                    // children are searched from the line after their parent key
                    return traverse(v, currentPath, lines, line, result)
                }
            }
        } else if (node instanceof List) {
            // List items have no keys and add [idx] to the path; each item is searched from the
            // last line that the item before it mapped.
            int itemStart = startLine
            node.eachWithIndex { item, idx ->
                int mapped = result.size()
                traverse(item, "${path}[${idx}]", lines, itemStart, result)
                itemStart = (result.values().drop(mapped).max() ?: itemStart) as int
            }
        }
    }

    /**
     * Returns the 1-based line of the first `"key":` at or after startLine, or -1 if none.
     */
    private static int findLineScoped(String key, List<String> lines, int startLine) {
        // Pattern.quote escapes regex characters in the key. The colon means a matching value
        // string is not taken for the key.
        def pattern = ~/"${Pattern.quote(key)}"\s*:/
        for (int i = startLine; i < lines.size(); i++) {
            // The index is 0-based, so i + 1 gives the 1-based line.
            if (lines[i] =~ pattern) return i + 1
        }
        return -1
    }

}
