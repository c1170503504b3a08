/*
 * Holds one static, shared map of built-in Kubernetes rules keyed by string, which starts empty.
 */
package com.obmevan.analyzer.core.scanner.kubernetes

import com.obmevan.analyzer.core.dto.Rule

class KubernetesConstants {

    /**
     * Built-in Kubernetes rules.
     */
    public static final Map<String, Rule> KUBERNETES_BUILT_IN_RULES = [:]
}
