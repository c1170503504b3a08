/*
 * Holds a shared, mutable map of built-in Logic App rules that starts empty.
 */
package com.obmevan.analyzer.core.scanner.logicapp

import com.obmevan.analyzer.core.dto.Rule

class LogicAppConstants {
    public static final Map<String, Rule> LOGIC_APP_BUILT_IN_RULES = [:]
}
