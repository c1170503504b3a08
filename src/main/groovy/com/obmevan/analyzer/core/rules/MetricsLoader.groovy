package com.obmevan.analyzer.core.rules

import com.obmevan.analyzer.core.dto.Metric
import com.obmevan.analyzer.core.utils.Generated

import groovy.xml.XmlSlurper

/**
 * Loads metric definitions from an XML stream and filters metrics by component type.
 */
class MetricsLoader {
    @Generated
    public static loadMetrics(Map<String, Metric> metricDefinition, InputStream metricXmlInputStream) {
        // only loads into an empty map
        if(!metricDefinition.isEmpty() || !metricXmlInputStream){
            return
        }
        def response = new XmlSlurper().parse(metricXmlInputStream)
        response.metric.each { metric ->

            metricDefinition.put(metric.key.text(), new Metric(metric))

        }
    }

    public static Collection<Metric> getMetricsByType(Collection<Metric> metrics, String type){
        return metrics.findAll {metric ->
            metric.componentType.toLowerCase() == type
        }
    }
}
