/*
 * Loads the active metrics of a metric profile page by page over GraphQL and publishes scan
 * metrics and their aggregates. getMetrics starts at offset 0 and recurses, each call fetching a
 * page of 100 ordered by metricId and appending its data to one shared list, until the offset
 * reaches the reported total.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Context

import groovy.json.JsonOutput
import groovy.util.logging.Slf4j

@Slf4j
class MetricAPIService {

    static def getMetrics(Context context, String metricProfileId) {
        def metrics = []
        getMetrics(context, metrics, 0, metricProfileId)
        return metrics
    }

    /**
     * Fills the caller's list in place; the two-argument overload is the one that returns it.
     */
    static def getMetrics(Context context, List metrics, int offset, String metricProfileId) {
        def metricsPage = paginateMetrics(offset, metricProfileId, context)
        metrics.addAll(metricsPage.data)
        // The offset advances by the page limit fixed in the request; with a total of 250, calls
        // run at offsets 0, 100 and 200, then 300 is not below 250 and recursion stops. A total of
        // 0 still costs one request.
        offset += RuleAPIService.PAGINATION_VAL
        if(offset < metricsPage.total)
            return getMetrics(context, metrics, offset, metricProfileId)
    }

    static def paginateMetrics(def offset, String metricProfileId, Context context) {
        // Only metrics with isActive true are returned; offset is interpolated unquoted, so it
        // must be a number.
        String json = """
            {
                "operationName":"metricProfileMetrics",
                "variables":
                    {
                        "metricProfileId": ${JsonOutput.toJson(metricProfileId.toString())},
                        "paginate": {
                            "orderBy": "metricId",
                            "dir": "asc",
                            "limit": 100,
                            "offset": ${offset}
                        },
                        "filters": [{
                            "key": "isActive",
                            "value": true
                        }]
                    },
                "query":"query metricProfileMetrics(\$metricProfileId: String!, \$paginate: Paginate, \$filters: [Filter]) {  metricProfileMetrics(metricProfileId: \$metricProfileId, paginate: \$paginate, filters: \$filters) {  data { id metric { id key name metricDef dataType componentType metricLanguage isInternal }  } total page  }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.metricProfileMetrics
    }

    /**
     * metrics is sent as a list of CreateScanMetricInput objects; the mutation's reply is
     * discarded.
     */
    static def publishScanMetrics(def metrics, Context context) {
        log.debug("Publishing scan metrics ")
        String json = """
            {
                "operationName":"publishScanMetrics",
                "variables":
                    {
                        "request": ${JsonOutput.toJson(metrics)}
                    },
                "query":"mutation publishScanMetrics(\$request: [CreateScanMetricInput!]!) { publishScanMetrics(request: \$request)   }"
            }
        """
        GraphQLClient.executeRequest(json, context)
        log.debug("Published scan metrics ")
    }

    /**
     * Same pattern as publishScanMetrics, for aggregate inputs.
     */
    static def publishScanAggMetrics(def aggMetrics, Context context) {
        String json = """
            {
                "operationName":"publishScanAggMetrics",
                "variables":
                    {
                        "request": ${JsonOutput.toJson(aggMetrics)}
                    },
                "query":"mutation publishScanAggMetrics(\$request: [CreateScanMetricAggregateInput!]!) { publishScanAggMetrics(request: \$request)   }"
            }
        """
        GraphQLClient.executeRequest(json, context)
        log.debug("Published scan aggregate metrics ")
    }
}
