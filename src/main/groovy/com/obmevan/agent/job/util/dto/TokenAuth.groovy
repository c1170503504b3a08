/*
 * Pairs two token strings in one builder-made value, equal when both strings match.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder

@Builder
@ToString
@EqualsAndHashCode
class TokenAuth {
    String securityToken
    String jwtToken
}
