/*
 * Bundles the organization, environment, user and agent in play with a free-form key/value map
 * read and written through get, getObject and put; newContext derives a copy for another
 * organization, environment or user.
 */
package com.obmevan.agent.job.util.dto

import com.obmevan.agent.job.util.ApplicationProperties
import com.obmevan.agent.job.util.services.Logger
import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

@Builder(builderStrategy = DefaultStrategy)
@ToString
@EqualsAndHashCode
class Context {
    Organization organization
    Environment environment
    User user

    Agent agent

    Map<String, Object> context
    ApplicationProperties applicationProperties
    Map<String, Object> headers

    Boolean isTokenAuth
    TokenAuth tokenAuth

    Logger logger

    public String get(final String key) {
        // Missing keys give null; present values come back in their toString form.
        if (context.containsKey(key)) {
            return context.get(key).toString()
        }
        return null
    }

    public Object getObject(final String key) {
        return context.get(key)
    }

    public Object put(final String key, final Object value) {
        return context.put(key, value)
    }

    //Copy all of the other context properties, but set different org, env, etc
    Object newContext(Organization organization, Environment environment, User user) {
        def m = [:]
        // Shallow copy: later puts on either context stay separate, but mutable values are shared.
        m.putAll(this.context)
        // Only the map and agent carry over; properties, headers, token settings and logger stay
        // unset.
        def builder = Context.builder()
                .context(m)
                .agent(this.agent)

        // A null argument keeps this context's value.
        builder.organization(organization ?: this.organization)
        builder.environment(environment ?: this.environment)
        builder.user(user ?: this.user)


        return builder.build()
    }
}
