/*
 * Defines a member-less marker annotation for classes, methods and constructors.
 */
package com.obmevan.analyzer.core.utils

import java.lang.annotation.Documented
import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target([ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR])
public @interface Generated {
}
