/*
 * Describes one metric, built empty, from a map with a nested metric entry, or from an XML node;
 * toString shows only the key.
 */
package com.obmevan.analyzer.core.dto

import groovy.xml.slurpersupport.NodeChild

class Metric {
    String key
    String name
    String valueType
    String description
    String direction
    Boolean qualitative
    String domain
    String version
    String componentType
    String definitionType
    String definition
    String calculatorClass

    Metric() {}

    Metric(Map map) {
        // A map with no truthy metric entry leaves every field null instead of failing.
        if (!map.metric) {
            return
        }
        this.key = map.metric.id
        this.name = map.metric.name
        this.valueType = map.metric.dataType
        this.componentType = map.metric.componentType
        // The map's languageType feeds definitionType; description, direction and the other
        // remaining fields stay null on this path.
        this.definitionType = map.metric.languageType
        this.definition = map.metric.metricDef
    }

    Metric(NodeChild metricNode) {
        this.key = metricNode.key.text()
        this.name = metricNode.name.text()
        // Missing child elements give empty strings from text(), not null.
        this.valueType = metricNode."value-type".text()
        this.description = metricNode.description.text()
        this.direction = metricNode.direction.text()
        // Groovy converts this text by truthiness: any non-empty text gives true, an empty element
        // gives false.
        this.qualitative = metricNode.qualitative.text()
        this.domain = metricNode.domain.text()
        this.version = metricNode.version.text()
        this.componentType = metricNode."component-type".text()
        this.definitionType = metricNode."definition-type".text()
        this.definition = metricNode.definition.text()
        this.calculatorClass = metricNode."calculator-class".text()
    }

    @Override
    String toString() {
        return "Metric key ${key}"
    }
}
