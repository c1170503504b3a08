/*
 * Holds the built-in OIC rule map for the evaluator; it is declared empty.
 */
package com.obmevan.analyzer.core.scanner.oic

import com.obmevan.analyzer.core.dto.Rule

class OICConstants {
    public static final Map<String, Rule> OIC_BUILT_IN_RULES = [:]
}
