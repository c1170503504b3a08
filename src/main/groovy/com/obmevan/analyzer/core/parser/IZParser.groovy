/*
 * Minimal parser contract whose untyped parse() lets each implementation choose its result.
 */
package com.obmevan.analyzer.core.parser

interface IZParser {
    def parse()
}
