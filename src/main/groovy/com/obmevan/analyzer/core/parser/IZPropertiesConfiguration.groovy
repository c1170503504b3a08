/*
 * Subclasses the Commons Configuration properties class without changes, so it inherits all its
 * parsing and storage behaviour.
 */
package com.obmevan.analyzer.core.parser

import org.apache.commons.configuration2.PropertiesConfiguration

class IZPropertiesConfiguration extends PropertiesConfiguration {

}
