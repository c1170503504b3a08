/*
 * Finds, reads and tests values inside nested Maps, Lists and Groovy objects, such as parsed
 * Kubernetes resources, by key name or by dotted path. getValueByPath turns a path string into a
 * list of keys and indices and hands it to the walkPath closure, which follows one part per step.
 * When a List meets a part that is not an index, the walk fans out over every element. traverse
 * and findAndEvaluateProperty search for a key name anywhere in the tree and stop at the first
 * value a callback accepts. generatePathsToKey collects the paths of every matching key, and
 * generateStructuredPath turns such a path into a string.
 */
package com.obmevan.k8s.core

import com.fasterxml.jackson.databind.ObjectMapper
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Util {

    /**
     * Each path is a new list (currentPath + [key]), so sibling branches never share one path
     * list. Each matching path is appended to the single results list passed down the recursion,
     * and that list is returned. A basic or null root returns null, not an empty list.
     */
    def generatePathsToKey = { obj, targetKey, currentPath = [], results = [] ->
        //Base case
        if (obj == null  || isVarBasicType(obj)) {
            return
        }

        // If the object is a Map, iterate through its entries
        if (obj instanceof Map) {
            obj.each { key, value ->
                def newPath = currentPath + [key]
                // A match is recorded and the walk still descends into its value, so a key nested
                // under another key of the same name yields both paths.
                if (key == targetKey) {
                    results.add(newPath)  // Add path as array
                }
                generatePathsToKey(value, targetKey, newPath, results)
            }
        }

            // If the object is a List, iterate through its elements
        else if (obj instanceof List) {
            // List positions enter the path as Integer indices, which generateStructuredPath
            // renders as [n].
            obj.eachWithIndex { item, index ->
                def newPath = currentPath + [index]
                generatePathsToKey(item, targetKey, newPath, results)
            }
        }

            // If the object is a class (POGO), inspect its fields
        else if (obj?.class?.declaredFields) {
            // The field name is looked up as a property on the object, so the value comes through
            // Groovy property access.
            obj.class.declaredFields.each { property ->
                if (property.name == 'class') return
                def newPath = currentPath + [property.name]
                def value = obj."${property.name}"
                if (property.name == targetKey) {
                    results.add(newPath)
                }
                generatePathsToKey(value, targetKey, newPath, results)  // Recursively call on properties
            }
        }

        // Return all matching paths
        return results

    }
    /**
     * Adds to results only at its last branch: when the whole path has been followed, the value
     * reached is the leaf, kept if there is no callback or the callback accepts it.
     */
    def evaluateTraverse = { obj, remainingPath, evaluationFunction,results->
        if (obj == null) return
        def currentPart = remainingPath ? remainingPath[0] : null

        def nextPath = remainingPath.drop(1)
        // Determine how to traverse based on the type of obj

        if (obj instanceof Map && obj.containsKey(currentPart)) {
            // Traverse the Map by key
            return evaluateTraverse(obj[currentPart], nextPath, evaluationFunction, results)
        } else if (obj instanceof List && currentPart instanceof Integer) {
            // Traverse the List by index
            if (currentPart < obj.size()) {
                return evaluateTraverse(obj[currentPart], nextPath, evaluationFunction, results)
            }
        } else if (obj instanceof List && currentPart != null) {
            // A List with a non-integer part passes the same remaining path to every element, so a
            // path like containers.image reaches the image of each container.
            obj.each {
                evaluateTraverse(it, remainingPath, evaluationFunction, results)
            }
        } else if (currentPart != null && obj?.metaClass?.hasProperty(obj, currentPart)) {
            // Traverse a property of a POJO
            return evaluateTraverse(obj."${currentPart}", nextPath, evaluationFunction, results)
        } else if (remainingPath.isEmpty()) {
            // Reached the final part successfully at a leaf node
            if (!evaluationFunction) {
                results.add(obj)
            } else {
                // With a callback, only leaves it accepts are kept; without one, every leaf
                // reached is kept.
                if (evaluationFunction.call(obj)) {
                    results.add(obj)
                }
            }
        }
    }
    /**
     * Results get one entry per leaf reached; after fan-out over Lists there can be several.
     * Missing keys, out-of-range indices and absent properties end that branch quietly.
     */
    def walkPath = { obj, remainingPath, results, evaluationFunction ->
        if (obj == null || remainingPath.isEmpty()) return
        def currentPart = remainingPath[0]
        def nextPath = remainingPath.drop(1)
        // Determine how to traverse based on the type of obj
        if (obj instanceof Map) {
            // A final value is treated as in the object branch below: with a callback the Map is
            // kept when the callback accepts the value, without one any non-null value is kept.
            if (!obj.containsKey(currentPart)) return
            if (nextPath.size() > 0 ) {
                return walkPath(obj[currentPart], nextPath, results, evaluationFunction)
            } else if (evaluationFunction) {
                if (evaluationFunction.call(obj[currentPart])) results.add(obj)
            } else if (obj[currentPart] != null) {
                results.add(obj[currentPart])
            } else {
                return
            }
        } else if (obj instanceof List && currentPart instanceof Integer) {
            if (currentPart < obj.size()) {
                return walkPath(obj[currentPart], nextPath, results, evaluationFunction)
            } else {
                return
            }
        } else if (obj instanceof List) {
            // Non-index parts fan out over every element with the unchanged path, as in
            // evaluateTraverse.
            obj.each {item ->
                walkPath(item, remainingPath, results, evaluationFunction)
            }
        } else {
            if (obj?.metaClass?.hasProperty(obj, currentPart)) {
                if (nextPath.size()!=0) {
                    return walkPath(obj."${currentPart}", nextPath, results, evaluationFunction)
                } else {
                    // With a callback, the owning object is added rather than the property value,
                    // so callers get back the objects whose property passed the test.
                    if (evaluationFunction) {
                        if (evaluationFunction.call(obj."${currentPart}")) {
                            results.add(obj)
                        }
                    } else {
                        // Without a callback, only null is skipped here, as in the Map branch.
                        if (obj."${currentPart}" != null) {
                            results.add(obj."${currentPart}")
                        }
                    }
                }
            } else {
                return
            }
        }
    }

    private static final transient Logger log = LoggerFactory.getLogger("com.obmevan.k8s.core.Util")
    /**
     * Writes ".value." between two named parts and "." after an index. Example: [spec, containers,
     * 0, image] gives spec, then .value.containers, then .value[0], then .image:
     * "spec.value.containers.value[0].image".
     */
    def generateStructuredPath(List pathElements) {
        def structuredPath = new StringBuilder()
        pathElements.eachWithIndex { element, index ->
            if (element instanceof Integer) {
                structuredPath.append(".value[").append(element).append("]")
            } else {
                if (index > 0 && !(pathElements[index - 1] instanceof Integer)) {
                    structuredPath.append(".value.")
                } else if (index > 0) {
                    structuredPath.append(".")
                }
                structuredPath.append(element)
            }
        }
        return structuredPath.toString()
    }
    /**
     * Treats null, and any failure while testing the type, as basic, so the recursive walkers stop
     * there rather than go deeper.
     */
    def isVarBasicType(obj) {
        if (obj == null) return true
        try {
            // Groovy's case test with a Class also matches subclasses, so any Number or Error
            // subtype counts as basic.
            switch (obj.class) {
                case Number:
                case Byte:
                case Integer:
                case Boolean:
                case Float:
                case Long:
                case Class:
                case Date:
                case String:
                case ObjectMapper:
                    return true
                case Error:
                    return true
                default:
                    return false
            }
        } catch (Exception ex) {
            log.error("",ex)
            return true
        }
    }

    /**
     * Depth-first search that returns true as soon as the callback accepts a value stored under
     * propertyName. The callback gets the value and its path. Later siblings are not visited after
     * a hit.
     */
    def traverse(obj, propertyName, evaluationFunction, path = []) {
        if (obj == null || isVarBasicType(obj)) { // Stop at null or basic types (String, Integer, etc.)
            return false
        }

        if (obj instanceof Map) {
            for (entry in obj.entrySet()) {
                def key = entry.key
                def value = entry.value
                // The callback runs before recursing, so a matching key is tested itself before
                // anything nested beneath it.
                if (key == propertyName && evaluationFunction.call(value, path + [key])) {
                    return true
                }
                // Recursively search through map values
                if (traverse(value, propertyName, evaluationFunction, path + [key])) {
                    return true
                }
            }
        } else if (obj instanceof List) {
            // Traverse each item in the list
            for (int i = 0; i < obj.size(); i++) {
                def item = obj[i]
                if (traverse(item, propertyName, evaluationFunction, path + [i])) {
                    return true
                }
            }
        } else { // Handle POGOs by iterating over declared fields
            // Declared fields include private ones. Each is read through obj[name], so values come
            // back through property access.
            for (field in obj.class.getDeclaredFields()) {
                def prop = field.name
                def val = obj[field.name]

                // Direct comparison for the propertyName
                if (prop == propertyName && evaluationFunction.call(val, path + [prop])) {
                    return true
                }

                // Recursively traverse maps, lists and non-simple objects
                if (val instanceof Map || val instanceof List || (!isVarBasicType(val) && val?.class?.getDeclaredFields()?.size() > 0)) {
                    // A field is entered only if it is a Map or List, or a non-basic object that
                    // declares fields; other values are only compared by name.
                    if (traverse(val, propertyName, evaluationFunction, path + [prop])) {
                        return true
                    }
                }
            }
        }

        return false
    }

    def findAndEvaluateProperty(resource, propertyName, evaluationFunction) {
        // CustomResourceDefinitions return null, not false, so callers can tell a skipped resource
        // from a search with no match.
        if (resource?.kind == "CustomResourceDefinition") {
            //don't eval crds
            return null
        } else {
            // Start the recursive traversal
            return traverse(resource, propertyName, evaluationFunction)
        }
    }

    def getValueByPath(resource, String path, evaluationFunction = null) {
        def tokens = []
        // A single-quoted segment is kept whole, so a key containing dots or slashes survives.
        // Example: metadata.labels.'app.kubernetes.io/name' gives metadata, labels,
        // app.kubernetes.io/name.
        def matcher = path =~ /'[^']*'|[^\.\[\]]+/

        while (matcher.find()) {
            tokens << matcher.group().replaceAll(/^'|'$/, '')
        }

        // Numeric tokens become Integers so walkPath indexes Lists with them. Example:
        // spec.containers[0].image gives [spec, containers, 0, image].
        def pathParts = tokens.collect {
            it.isInteger() ? it.toInteger() : it
        }

        def results = []

        // An exception part way through is logged, and the values gathered before it are still
        // returned.
        try {
            walkPath(resource, pathParts, results, evaluationFunction)
        } catch (Exception e) {
            // Log the exception and keep whatever was collected so far
            log.error("",e)
        }

        // Return the result collected in the results list
        return results
    }
}
