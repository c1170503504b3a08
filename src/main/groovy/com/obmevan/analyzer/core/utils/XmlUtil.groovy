/*
 * Finds the nearest ancestor of an XML node whose name equals nodeName, or null when none matches.
 * getParent climbs DOM-style nodes through getParentNode and nodeName, while getParentNode climbs
 * Groovy nodes through parent() and name().
 */
package com.obmevan.analyzer.core.utils

class XmlUtil {
    public static getParent(def node, def nodeName) {
        // no matching ancestor left
        if (!node) {
            return null
        }
        if (node && node.getParentNode() && node.getParentNode().nodeName == nodeName) {
            return node.getParentNode()
        } else {
            return getParent(node.getParentNode(), nodeName)
        }
    }

    public static getParentNode(def node, def nodeName) {
        if(!node){
            return null
        }
        if (node && node.parent() && node.parent().name() == nodeName) {
            return node.parent()
        } else {
            // the root node is its own parent
            if(node.name() != node.parent().name()){
                return getParentNode(node.parent(), nodeName)
            }else{
                return null
            }
        }
    }
}
