/*
 * Scans Kubernetes resources, either parsed from YAML files under a folder or listed live from a
 * cluster, and publishes rule findings as issues and metrics. parseFolder or runtimeConnect fills
 * a registry that maps each resource kind to entries holding the resource, its target and its line
 * number, and puts it into the sharedData binding. Rule scripts from getRules are evaluated by a
 * GroovyShell over that binding, so the registry must be loaded before getIssues or executeRule
 * runs. publishIssues runs a full scan: scan and scan profile, issues, metrics, quality gate, then
 * the application's last scan. Collected application tags let each issue link to the tag of its
 * resource.
 */
package com.obmevan.k8s.core

import com.obmevan.agent.job.util.dto.Application
import com.obmevan.agent.job.util.dto.ApplicationDetail
import com.obmevan.agent.job.util.dto.ApplicationType
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.dto.Issue
import com.obmevan.agent.job.util.services.ApplicationAPIService
import com.obmevan.agent.job.util.services.CompatibleAPIsService
import com.obmevan.agent.job.util.services.MetricAPIService
import com.obmevan.agent.job.util.services.MetricService
import com.obmevan.agent.job.util.services.QualityGateService
import com.obmevan.agent.job.util.services.RuleAPIService
import com.obmevan.agent.job.util.services.ScanAPIService

import groovy.io.FileType
import groovy.util.logging.Slf4j

import io.fabric8.kubernetes.api.model.HasMetadata
import io.fabric8.kubernetes.client.KubernetesClient
import io.fabric8.kubernetes.client.KubernetesClientBuilder

import java.time.Instant

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

@Slf4j
class K8sScanner {

    /**
     * Dotted paths read from the nodes built by LineNumberExtractor, where each mapped key holds
     * its content under a value entry; they mirror the paths read from the parsed resources so
     * both sides can be compared field by field.
     */
    static final String API_VERSION_VALUE = 'apiVersion.value'
    static final String KIND_VALUE = 'kind.value'
    static final String METADATA_VALUE_NAME_VALUE = 'metadata.value.name.value'
    static final String SPEC_VALUE_TYPE_VALUE = 'spec.value.type.value'

    /**
     * resultType value that makes getIssues return a flat list instead of issues grouped by
     * target.
     */
    static final String LIST_KEY = 'list'
    /**
     * Passed as field1 for the kinds read through explicit v1 group clients, so their application
     * tags carry that label.
     */
    static final String V1_KEY = 'v1'
    /**
     * Kind names that serve both as registry keys and as the switch cases choosing which client
     * listing to run.
     */
    static final String SERVICE_KEY = 'Service'
    static final String DEPLOYMENT_KEY = 'Deployment'
    static final String REPLICA_SET_KEY = 'ReplicaSet'
    static final String STATEFUL_SET_KEY = 'StatefulSet'
    static final String DAEMON_SET_KEY = 'DaemonSet'
    static final String SECRET_KEY = 'Secret'
    static final String REPL_CONTROLLER_KEY = 'ReplicationController'
    static final String POD_KEY = 'Pod'
    static final String CONFIG_MAP_KEY = 'ConfigMap'
    static final String JOB_KEY = 'Job'
    static final String CRON_JOB_KEY = 'CronJob'
    static final String SERVICE_ACCOUNT_KEY = 'ServiceAccount'
    static final String INGRESS_KEY = 'Ingress'
    static final String NETWORK_POLICY_KEY = 'NetworkPolicy'
    static final String ENDPOINT_SLICE_KEY = 'EndpointSlice'
    static final String POD_DIS_BUDGET_KEY = 'PodDisruptionBudget'
    static final String LIMIT_RANGE_KEY = 'LimitRange'
    static final String PVC_KEY = 'PersistentVolumeClaim'
    static final String PV_KEY = 'PersistentVolume'
    static final String ROLE_KEY = 'Role'
    static final String ROLE_BINDING_KEY = 'RoleBinding'
    static final String CLUSTER_ROLE_KEY = 'ClusterRole'
    static final String CLUSTER_ROLE_BIND_KEY = 'ClusterRoleBinding'
    static final String CUSTOM_RES_DEF_KEY = 'CustomResourceDefinition'

    /**
     * Names of the binding variables that rule scripts read; parseFolder and runtimeConnect set
     * all four.
     */
    static final String REGISTRY_KEY = 'REGISTRY'
    static final String UTIL_KEY = 'UTIL'
    static final String PARSING_ISSUES_KEY = 'PARSING_ISSUES'
    static final String PROJECT_ROOT_DIR_KEY = 'PROJECT_ROOT_DIR'
    /**
     * Only files whose names end with this suffix are parsed or fingerprinted; any other extension
     * is skipped.
     */
    static final String YAML_EXT_KEY = '.yaml'
    static final String API_VERSION_KEY = 'apiVersion'
    static final String KIND_KEY = 'kind'

    /**
     * Read by getRulesFromProfileId, getMetrics and publishIssues for its ruleProfileId,
     * metricProfileId and checkpointId.
     */
    def ruleProfile
    def K8S_MODULE_KEY = ['falcon_scan_kubernetes', 'falcon_eye_kubernetes']
    def K8S_APP_TYPE = '1004'
    String languageId = 'kubernetes'
    /**
     * Active rules; getIssues evaluates each entry's rule.ruleDef and reads its id, name, severity
     * and category.
     */
    def rules = []
    /**
     * The GroovyShell last created by executeRule or getIssues; getMetrics hands it to
     * MetricService, so it must be set before metrics are computed.
     */
    def shell
    def scanProfile
    /**
     * Variables shared with every rule script; rules read the registry and helpers from here, and
     * getMetrics adds ISSUES.
     */
    Binding sharedData = new Binding()
    /**
     * Kind name to a list of entries; entries from files carry target, lineNumber, resource and
     * node, while live entries also carry namespace and kind.
     */
    def registry = [:]
    /**
     * Tag maps gathered while loading resources and sent by saveAppTags or runtimeConnect;
     * applicationTags keeps what the service returns and is searched when issues are built.
     */
    def appTags = []
    def application
    def applicationTags = []
    Context context
    KubernetesClient client

    def restartCount = 0
    def restartTime = null

    /**
     * Fetches release details once at construction and stores them in the context map under
     * releaseDetails.
     */
    K8sScanner(Context context) {
        this.context = context
        def releaseDetails = RuleAPIService.getReleaseDetails(context)
        this.context.context.put('releaseDetails', releaseDetails)
    }

    /**
     * Puts the current application id into the context before asking for the active Kubernetes
     * profile, then loads that profile's active rules into rules; a missing profile id is only
     * logged and does not stop the load.
     */
    def getRules() {
        context.context.put('appId', application?.id)
        ruleProfile = CompatibleAPIsService.getActiveProfile(context, languageId)
        if (!ruleProfile.ruleProfileId) {
            log.warn('No rule profile found for : Kubernetes')
        }

        getRulesFromProfileId(ruleProfile.ruleProfileId)
    }

    /**
     * With no argument, falls back to the ruleProfile field's ruleProfileId; the service result
     * replaces rules entirely.
     */
    def getRulesFromProfileId(String profileId = null) {
        rules = RuleAPIService.getActiveRules(context, profileId ?: this.ruleProfile.ruleProfileId, languageId)
    }

    /**
     * Registers one application built from the context values extId, appName, version,
     * appIdentifier and moduleKey, typed with K8S_APP_TYPE and marked Running, and keeps the first
     * configured application from the response.
     */
    def createApplication() {
        def applications = []

        Application apiApplication = Application.builder()
                .extId(context.getContext().get('extId'))
                .name(context.getContext().get('appName'))
                .version(context.getContext().get('version'))
                .appIdentifier(context.getContext().get('appIdentifier'))
                .moduleKey(context.getContext().get('moduleKey'))
                .applicationType(ApplicationType.builder().id(K8S_APP_TYPE).build())
                .build()

        ApplicationDetail applicationDetail = ApplicationDetail.builder()
                .status('Running')
                .build()

        apiApplication.applicationDetail = applicationDetail

        applications.add(apiApplication)

        // application.id from here feeds the appId of scans, tags and application updates; if this
        // has not run, those ids are null.
        this.application = ApplicationAPIService.configureApplications(applications, context)?.data?.configureApplications[0]
    }

    /**
     * Combines three metric sets for the current scan profile: issue metrics from the given
     * issues, then project metrics and the remaining metrics, the last two computed with the rule
     * shell. A missing metric profile id is only logged.
     */
    def getMetrics(def issues) {
        if (!ruleProfile.metricProfileId) {
            log.warn('No metric profile found for : K8s Instances')
        }
        def metrics = MetricAPIService.getMetrics(context, ruleProfile.metricProfileId)
        // Exposes the issues to scripts through the binding as ISSUES before the shell is passed
        // to the metric services.
        sharedData.setProperty('ISSUES', issues)
        def finalMetrics = []
        finalMetrics.addAll(MetricService.getIssueMetrics(issues, scanProfile.id, metrics))
        finalMetrics.addAll(MetricService.getProjectMetrics(metrics, shell, scanProfile.id))
        finalMetrics.addAll(MetricService.getRestOfMetrics(metrics, shell, scanProfile.id))
        finalMetrics
    }

    /**
     * Walks every file under the folder, loads each .yaml file as multiple documents with the
     * fabric8 client, and matches each loaded resource to its document node from
     * LineNumberExtractor so its registry entry carries the line where it starts. Errors inside
     * one file are recorded as parsing failures and do not stop the walk; an error outside that is
     * logged and swallowed.
     */
    def parseFolder(File folderLocation) {
        // A reload starts from an empty registry and tag list.
        registry = [:]
        appTags = []
        try {
            def util = new Util()
            // One client serves every file and is closed in the finally block even when the walk
            // throws.
            KubernetesClient client = new KubernetesClientBuilder().build()

            try {
                List parsingFailures = []

                folderLocation.eachFileRecurse(FileType.FILES) { file ->
                    if (file.name.endsWith(YAML_EXT_KEY)) {
                        try {
                            //Load multi document yaml
                            def resources = file.withInputStream { client.load(it).items() }

                            //Build and Extract line number information for yaml file
                            Map lineNumbers = LineNumberExtractor.extractLineNumbers(file)
                            // Keys are expected to follow document order, so the nth resource is
                            // compared with the nth key first; counter tracks that position.
                            def lineNumberKeys = lineNumbers.keySet() as ArrayList
                            def counter = 0

                            for (HasMetadata resource : resources) {
                                // getValueByPath results are list-like here: resKind[0] and
                                // resName[0] take the first match, and size() detects an absent
                                // path.
                                def resName = (util.getValueByPath(resource, 'metadata.name'))
                                def resAPIVersion = (util.getValueByPath(resource, API_VERSION_KEY))
                                def resKind = (util.getValueByPath(resource, KIND_KEY))
                                def resType = (util.getValueByPath(resource, 'spec.type'))
                                // When the direct spec.type path is empty, the type is looked up
                                // under additionalProperties, where resources not modelled by
                                // fabric8 keep unmapped fields.
                                if (resType.size() == 0) resType = (util.getValueByPath(resource, 'additionalProperties.spec.type'))

                                // Every loaded resource is tagged with its namespace, kind and
                                // name, whether or not a node match is found below.
                                appTags << [appId: application?.id, type: resource.getMetadata().getNamespace(), key: resKind[0], value: resName[0], field1: resource.getMetadata().getNamespace()]
                                //Add the resource node line number to the resource
                                def foundMatch = false
                                def nodeAPIVersion = util.getValueByPath(lineNumbers.get(lineNumberKeys[counter]), API_VERSION_VALUE)
                                def nodeKind = util.getValueByPath(lineNumbers.get(lineNumberKeys[counter]), KIND_VALUE)
                                def nodeName = util.getValueByPath(lineNumbers.get(lineNumberKeys[counter]), METADATA_VALUE_NAME_VALUE)
                                def nodeType = util.getValueByPath(lineNumbers.get(lineNumberKeys[counter]), SPEC_VALUE_TYPE_VALUE)

                                // All four fields must match; for example a Service named web in
                                // the second document matches the second key only if both sides
                                // report the same apiVersion, kind, name and type, compared list
                                // to list.
                                if (resAPIVersion == nodeAPIVersion && resKind == nodeKind && resName == nodeName && resType == nodeType) {
                                    foundMatch = true
                                    // Entries are grouped by the fabric8 kind string; the first
                                    // resource of a kind creates its list.
                                    if (registry[resource.getKind()]) {
                                        def foundRegistry = registry[resource.getKind()]
                                        foundRegistry.push([
                                                target    : file.toPath().toString(),
                                                lineNumber: lineNumberKeys[counter],
                                                resource  : resource,
                                                node      : lineNumbers.get(lineNumberKeys[counter])
                                        ])
                                        registry[resource.getKind()] = foundRegistry
                                    } else {
                                        def newRegistryEntry = []
                                        newRegistryEntry.push([
                                                target    : file.toPath().toString(),
                                                lineNumber: lineNumberKeys[counter],
                                                resource  : resource,
                                                node      : lineNumbers.get(lineNumberKeys[counter])
                                        ])
                                        registry[resource.getKind()] = newRegistryEntry
                                    }
                                }
                                // Advances even after a miss, so the next resource still tries its
                                // own position first.
                                counter++

                                if (!foundMatch) {
                                    for (Map.Entry entry : lineNumbers.entrySet()) {
                                        nodeAPIVersion = util.getValueByPath(entry.value, API_VERSION_VALUE)
                                        nodeKind = util.getValueByPath(entry.value, KIND_VALUE)
                                        nodeName = util.getValueByPath(entry.value, METADATA_VALUE_NAME_VALUE)
                                        nodeType = util.getValueByPath(entry.value, SPEC_VALUE_TYPE_VALUE)

                                        if (resAPIVersion == nodeAPIVersion && resKind == nodeKind && resName == nodeName && resType == nodeType) {
                                            if (registry[resource.getKind()]) {
                                                def foundRegistry = registry[resource.getKind()]
                                                foundRegistry.push([
                                                        target    : file.toPath().toString(),
                                                        lineNumber: entry.key,
                                                        resource  : resource,
                                                        node: entry.value
                                                ])
                                                registry[resource.getKind()] = foundRegistry
                                            } else {
                                                def newRegistryEntry = []
                                                newRegistryEntry.push([
                                                        target    : file.toPath().toString(),
                                                        lineNumber: entry.key,
                                                        resource  : resource,
                                                        node: entry.value
                                                ])
                                                registry[resource.getKind()] = newRegistryEntry
                                            }
                                            // Stops at the first match so a resource is registered
                                            // only once.
                                            break
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            log.error('Error processing kube project', e)
                            //Record the file in the parsing failures list
                            parsingFailures << ([
                                    type      : 'ParsingException',
                                    target    : file.toPath().toString(),
                                    description: "Parsing Error: $e.message - $e.stackTrace",
                                    lineNumber: 1
                            ])
                        }
                    }
                }
                // Publishes the results to rule scripts; if the outer try fails before here, the
                // binding keeps whatever it held before.
                sharedData.setProperty(REGISTRY_KEY, registry)
                sharedData.setProperty(UTIL_KEY, new Util())
                sharedData.setProperty(PROJECT_ROOT_DIR_KEY, folderLocation)
                sharedData.setProperty(PARSING_ISSUES_KEY, parsingFailures)
            } finally {
                client?.close()
            }
        } catch (Exception e) {
            log.error('Error', e)
        }
    }

    /**
     * Reloads the folder, then runs one rule script file against the binding; an exception is
     * logged and yields an empty list, otherwise the script's return value is handed back.
     */
    def executeRule(File folderLocation, def ruleFile) {
        parseFolder(folderLocation)
        def result = []
        // A fresh shell per call, so the script sees the binding exactly as parseFolder just set
        // it.
        shell = new GroovyShell(sharedData)
        try {
            result = shell.run(ruleFile)
        } catch (Exception e) {
            log.debug("Error while executing rule $e.message")
            log.error(e.message, e)
        }
        result
    }

    /**
     * Registers the collected tags and keeps the returned ones, which getIssues searches by kind,
     * name and namespace to set appTagId; call it after loading resources and before getIssues.
     */
    def saveAppTags() {
        applicationTags = ApplicationAPIService.configureApplicationTag(appTags, context)
    }

    /**
     * Loads rules on demand when none are held, then evaluates every rule definition in one shell
     * over the binding. Each rule returns a collection of findings, and each finding becomes an
     * OPEN issue with the rule's severity, category and the current scan profile. With resultType
     * list the issues come back as one list, otherwise as a map from target to its issues, each
     * with the rule name added to its details.
     */
    def getIssues(def config = [resultType: LIST_KEY]) {
        if (rules.isEmpty()) {
            this.getRules()
            if (rules.isEmpty()) {
                log.error('No rules found. Stopping evaluation')
                (config?.resultType == LIST_KEY) ? [] : [:]
            }
        }
        shell = new GroovyShell(sharedData)
        List<Issue> issues = []
        // Counts evaluations with findings per rule id, so a rule id listed twice that finds
        // something both times reaches 2.
        Map failedRuleIds = [:]
        Map analyzerIssues = [:]

        this.rules.each {
            def result = []
            try {
                // Evaluation errors are logged and leave result empty, so one failing rule does
                // not stop the rest.
                result = shell.evaluate(it.rule.ruleDef)
            } catch (Exception e) {
                log.error("Error while executing rule - ${it.rule?.id}", e)
            }

            // A result that is not a collection, or is empty, produces no issues.
            if (result instanceof Collection && result.size() > 0) {
                if (!failedRuleIds.containsKey(it.rule.id)) {
                    failedRuleIds.put(it.rule.id, 0)
                }
                failedRuleIds.put(it.rule.id, failedRuleIds.get(it.rule.id) + 1)
                result.each { res ->
                    def appTagId = applicationTags.find { appTag ->
                        appTag.key == res?.resource?.resource?.kind &&
                                appTag.value == res?.resource?.resource?.metadata?.name &&
                                appTag.type == res?.resource?.namespace
                    }

                    Issue issue = Issue.builder()
                            .target(res?.target ?: res?.resource?.target)
                            .lineNo(res?.lineNumber ?: res?.resource?.lineNumber)
                            .ruleId(it.rule.id)
                            .status('OPEN')
                            .scanProfileId(scanProfile?.id)
                            .severityId(it.rule.severity.id)
                            .categoryId(it.rule.category.id)
                            .appTagId(appTagId?.id)
                            .details([
                                    resourceType: res?.resource?.resource?.kind,
                                    resourceName: res?.resource?.resource?.metadata?.name,
                                    namespace   : res?.resource?.namespace])
                            .description(res?.description ?: res?.resource?.resource?.metadata?.getName())
                            .build()

                    if (config?.resultType == LIST_KEY) {
                        issues.add(issue)
                    } else {
                        // Groups by target; for example two findings on default:Service:web land
                        // in one list under that key.
                        if (!analyzerIssues.containsKey(issue.target)) {
                            analyzerIssues.put(issue.target, [])
                        }
                        issue.details.put('ruleName', it.rule?.name)
                        analyzerIssues.get(issue.target).add(issue)
                    }
                }
            }
        }

        return (config?.resultType == LIST_KEY) ? issues : analyzerIssues
    }

    /**
     * Runs one complete scan publish; the order matters because the scan id feeds the scan
     * profile, getIssues sets the shell that getMetrics hands on, and the application is updated
     * last with the new scan id.
     */
    def publishIssues() {

        def request = [:]
        request.orgId = context.organization.id
        // Start time is the current instant in ISO-8601 text.
        request.startTime = Instant.now().toString()
        request.envId = context?.environment?.id
        request.appId = application?.id
        request.jobExecutionId = context?.jobExecution?.id

        def scan = ScanAPIService.createScan(request, context)

        context.put('scanId', scan.id)

        this.getRules()
        scanProfile = ScanAPIService.createScanProfile(this.languageId, scan.id, [
                'ruleProfileId'  : this.ruleProfile.ruleProfileId,
                'metricProfileId': this.ruleProfile.metricProfileId,
                checkpointId     : this.ruleProfile.checkpointId
        ], context)
        // Default config, so this is a flat list of issues.
        def issues = this.getIssues()
        // Issues and metrics are sent only when non-empty, but the quality gate status is
        // published every time.
        if (issues.size() > 0) {
            ScanAPIService.publishIssues(issues, context)
        }
        def metrics = getMetrics(issues)
        if (metrics.size() > 0) {
            MetricAPIService.publishScanMetrics(metrics, context)
            MetricAPIService.publishScanAggMetrics(metrics, context)
        }

        QualityGateService.publishQualityGateStatus(this.context, this.scanProfile?.id, this.ruleProfile.checkpointId)
        // Only a scan that has an id is recorded as the application's last scan, with forced
        // scanning turned off.
        if (scan.id) {
            Application updateApplication = Application.builder()
                    .id(application?.id)
                    .lastScanId(scan.id)
                    .forceScan(false)
                    .build()
            ApplicationAPIService.updateApplication(updateApplication, context)
        }
    }

    /**
     * Adds one live resource under its kind and records a tag for it. The target joins namespace,
     * kind and name, for example default:Service:web, or :ClusterRole:admin for a cluster-scoped
     * resource with an empty namespace. lineNumber is 0 and node is a closure returning null,
     * since no file backs the entry.
     */
    def addToRegistry(registry, String kind, resource, String namespace, field1 = '') {
        appTags << [appId: application?.id, type: namespace, key: kind, value: resource.metadata.name, field1: field1]
        def resourceInfo = [target    : "$namespace:${resource?.kind}:$resource.metadata.name", namespace: namespace, kind: kind,
                            lineNumber: 0, node : { null }, resource: resource]
        // Appends to an existing kind list or starts one, so repeated calls accumulate entries.
        if (registry.containsKey(kind)) {
            registry[kind] << resourceInfo
        } else {
            registry[kind] = [resourceInfo]
        }
    }

    /**
     * Lists one namespaced kind through its matching fabric8 client and registers every item. Any
     * exception, for example a forbidden listing, is logged as a permission problem and swallowed
     * so the other kinds keep loading; an unknown kind is only logged.
     */
    def getClientResourcesInNamespace(client, kind, namespace, registry) {
        try {
            switch (kind) {
                case SERVICE_KEY:
                    client.services().inNamespace(namespace).list().items.each { service -> this.addToRegistry(registry, kind, service, namespace) }

                    break
                case DEPLOYMENT_KEY:
                    client.apps().deployments().inNamespace(namespace).list().items.each { deployment -> this.addToRegistry(registry, kind, deployment, namespace) }

                    break
                case REPLICA_SET_KEY:
                    client.apps().replicaSets().inNamespace(namespace).list().items.each { replicaSet -> this.addToRegistry(registry, kind, replicaSet, namespace) }

                    break
                case STATEFUL_SET_KEY:
                    client.apps().statefulSets().inNamespace(namespace).list().items.each { ss -> this.addToRegistry(registry, kind, ss, namespace) }

                    break
                case DAEMON_SET_KEY:
                    client.apps().daemonSets().inNamespace(namespace).list().items.each { ds -> this.addToRegistry(registry, kind, ds, namespace) }

                    break
                case SECRET_KEY:
                    client.secrets().inNamespace(namespace).list().items.each { secret -> this.addToRegistry(registry, kind, secret, namespace) }

                    break
                case REPL_CONTROLLER_KEY:
                    client.replicationControllers().inNamespace(namespace).list().items.each { rc -> this.addToRegistry(registry, kind, rc, namespace) }

                    break
                case POD_KEY:
                    client.pods().inNamespace(namespace).list().items.each { pod -> this.addToRegistry(registry, kind, pod, namespace) }

                    break
                case CONFIG_MAP_KEY:
                    client.configMaps().inNamespace(namespace).list().items.each { cm -> this.addToRegistry(registry, kind, cm, namespace) }

                    break
                case JOB_KEY:
                    // field1 is v1 for the kinds read through explicit v1 group clients: jobs,
                    // cron jobs, ingresses, endpoint slices and pod disruption budgets.
                    client.batch().v1().jobs().inNamespace(namespace).list().items.each { job -> this.addToRegistry(registry, kind, job, namespace, V1_KEY) }

                    break
                case CRON_JOB_KEY:
                    client.batch().v1().cronjobs().inNamespace(namespace).list().items.each { cj -> this.addToRegistry(registry, kind, cj, namespace, V1_KEY) }

                    break
                case SERVICE_ACCOUNT_KEY:
                    client.serviceAccounts().inNamespace(namespace).list().items.each { sa -> this.addToRegistry(registry, kind, sa, namespace) }

                    break
                case INGRESS_KEY:
                    client.network().v1().ingresses().inNamespace(namespace).list().items.each { ing -> this.addToRegistry(registry, kind, ing, namespace, V1_KEY) }

                    break
                case NETWORK_POLICY_KEY:
                    client.network().networkPolicies().inNamespace(namespace).list().items.each { np -> this.addToRegistry(registry, kind, np, namespace) }

                    break
                case ENDPOINT_SLICE_KEY:
                    client.discovery().v1().endpointSlices().inNamespace(namespace).list().items.each { es -> this.addToRegistry(registry, kind, es, namespace, V1_KEY) }

                    break
                case POD_DIS_BUDGET_KEY:
                    client.policy().v1().podDisruptionBudget().inNamespace(namespace).list().items.each { pdb -> this.addToRegistry(registry, kind, pdb, namespace, V1_KEY) }

                    break
                case LIMIT_RANGE_KEY:
                    client.limitRanges().inNamespace(namespace).list().items.each { lr -> this.addToRegistry(registry, kind, lr, namespace) }

                    break
                case PVC_KEY:
                    client.persistentVolumeClaims().inNamespace(namespace).list().items.each { pvc -> this.addToRegistry(registry, kind, pvc, namespace) }

                    break
                case ROLE_KEY:
                    client.rbac().roles().inNamespace(namespace).list().items.each { rl -> this.addToRegistry(registry, kind, rl, namespace) }

                    break
                case ROLE_BINDING_KEY:
                    client.rbac().roleBindings().inNamespace(namespace).list().items.each { rlb -> this.addToRegistry(registry, kind, rlb, namespace) }

                    break
                default:
                    log.error("Invalid kind to load - $kind")
            }
        } catch (Exception e) {
            log.error("Do not have permission to scan for $kind in namespace $namespace")
        }
    }

    /**
     * Cluster-scoped counterpart of the namespaced loader: each kind is listed once and registered
     * with an empty namespace, and any error is logged as a permission problem and swallowed.
     */
    def getClientResourcesAcrossNamespace(client, kind, registry) {
        try {
            switch (kind) {
                case PV_KEY:
                    client.persistentVolumes().list().items.each { pv -> this.addToRegistry(registry, kind, pv, '') }

                    break
                case CLUSTER_ROLE_KEY:
                    client.rbac().clusterRoles().list().items.each { cr -> this.addToRegistry(registry, kind, cr, '') }

                    break
                case CLUSTER_ROLE_BIND_KEY:
                    client.rbac().clusterRoleBindings().list().items.each { crb -> this.addToRegistry(registry, kind, crb, '') }

                    break
                case CUSTOM_RES_DEF_KEY:
                    client.apiextensions().v1().customResourceDefinitions().list().items.each { crd ->
                        this.addToRegistry(registry, kind, crd, '', V1_KEY)
                    }

                    break
                default:
                    log.error("Invalid kind lookup - $kind")
            }
        } catch (Exception e) {
            log.error("Do not have permission to scan for $kind")
        }
    }

    /**
     * Loads every supported kind from the cluster the default client configuration points at, then
     * registers tags and publishes the binding. A failure anywhere in the inner try, including tag
     * registration, triggers one retry; a second failure throws with the cause attached. The
     * registry and tags are reset at the start of each try.
     */
    def runtimeConnect() {
        int attempts = 0
        int retryCount = 2
        def loadedRegistry = false
        // With retryCount 2, a first failure moves attempts from 0 to 1 and loops; a second
        // failure finds 1 not below 1 and throws.
        while (attempts < retryCount && !loadedRegistry) {
            registry = [:]
            appTags = []
            applicationTags = []
            try {
                KubernetesClient client = new KubernetesClientBuilder().build()

                try {
                    def parsingFailures = []

                    // The spread operator turns the namespace list into a list of their names.
                    def namespaces = client.namespaces().list().items*.metadata.name

                    namespaces.each { namespace ->
                        appTags << [appId: application?.id, type: namespace, key: 'Namespace', value: namespace]

                        // Twenty namespaced kinds per namespace; each call catches its own errors,
                        // so a denied kind does not abort the attempt.
                        this.getClientResourcesInNamespace(client, SERVICE_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, DEPLOYMENT_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, REPLICA_SET_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, STATEFUL_SET_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, DAEMON_SET_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, SECRET_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, REPL_CONTROLLER_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, POD_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, CONFIG_MAP_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, JOB_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, CRON_JOB_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, SERVICE_ACCOUNT_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, INGRESS_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, NETWORK_POLICY_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, ENDPOINT_SLICE_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, POD_DIS_BUDGET_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, LIMIT_RANGE_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, PVC_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, ROLE_KEY, namespace, registry)
                        this.getClientResourcesInNamespace(client, ROLE_BINDING_KEY, namespace, registry)
                    }

                    // Cluster-scoped kinds are loaded once, after all namespaces.
                    this.getClientResourcesAcrossNamespace(client, PV_KEY, registry)
                    this.getClientResourcesAcrossNamespace(client, CLUSTER_ROLE_KEY, registry)
                    this.getClientResourcesAcrossNamespace(client, CLUSTER_ROLE_BIND_KEY, registry)
                    this.getClientResourcesAcrossNamespace(client, CUSTOM_RES_DEF_KEY, registry)

                    sharedData.setProperty(REGISTRY_KEY, registry)
                    sharedData.setProperty(UTIL_KEY, new Util())
                    // No files are parsed here, so the failures list stays empty and the project
                    // root is null.
                    sharedData.setProperty(PARSING_ISSUES_KEY, parsingFailures)
                    sharedData.setProperty(PROJECT_ROOT_DIR_KEY, null)

                    applicationTags = ApplicationAPIService.configureApplicationTag(appTags, context)

                    // Set only after every step above succeeded, which ends the loop.
                    loadedRegistry = true
                    log.info("Successfully connected to Kubernetes instance and loaded resources")
                } finally {
                    client?.close()
                }
            } catch (Exception e) {
                log.error('', e)
                if (attempts < retryCount - 1) {
                    attempts++
                } else {
                    throw new Exception("Failed to connect to Kubernetes after $retryCount attempts", e)
                }
            }
        }
    }

    /**
     * Reports whether any .yaml file under the folder holds a document whose top-level map has
     * both apiVersion and kind; for example a document with apiVersion: v1 and kind: Pod counts,
     * one with only kind does not. A null folder returns null rather than false.
     */
    def containsKubernetesConfig(File folderLocation) {
        Boolean foundK8s = false

        if (!folderLocation) return

        // SafeConstructor builds only standard YAML types such as maps, lists and scalars.
        def yaml = new Yaml(new SafeConstructor(new LoaderOptions()))
        List<String> kubernetesFingerprint = [API_VERSION_KEY, KIND_KEY]

        folderLocation.eachFileRecurse(FileType.FILES) { file ->
            if (!foundK8s && file.name.endsWith(YAML_EXT_KEY)) {
                try {
                    // Read raw file and split on YAML document separators
                    def documents = file.text.split('(?m)^---$')
                    documents.eachWithIndex { doc, index ->
                        if (!foundK8s) {
                            try {
                                def data = yaml.load(doc)
                                if (data instanceof Map && kubernetesFingerprint.every { data.containsKey(it) }) {
                                    foundK8s = true
                                    // Returning from the closure ends only this document's step;
                                    // the flag is what stops further checks.
                                    return true
                                }
                            } catch (Exception e) {
                                log.error("Error parsing document $index: $e.message", e)
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Skipping invalid YAML file: $file.name", e)
                }
            }
        }
        foundK8s
    }

    /**
     * Runs kubectl get services, reads its output until it ends and waits for it to exit; the
     * output is used only to report a non-zero exit code in the thrown exception, and a zero exit
     * is logged as a refreshed token.
     */
    def refreshToken() {
        // Execute kubectl command
        def processBuilder = new ProcessBuilder(['kubectl', 'get', 'services'])
        // Merging stderr into the input stream puts kubectl's error text into the exception
        // message.
        processBuilder.redirectErrorStream(true)

        def process = processBuilder.start()
        // Capture the output and error streams before waiting, so a full pipe cannot block kubectl
        def output = process.inputStream.text
        process.waitFor()
        def exitCode = process.exitValue()

        // Handle errors
        if (exitCode != 0) {
            throw new Exception("Failed to refresh token using kubectl: $output")
        }
        log.debug('Token refreshed successfully.')
    }
}
