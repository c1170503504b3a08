/*
 * Serializable request type whose helper removes at most one trailing slash from a host string.
 */
package com.obmevan.analyzer.core.dto

class Request implements Serializable{

  private static final long serialVersionUID = 1L

  def normalizeHost(String host) {
    if (host.endsWith('/')) {
      return host.substring(0, (host.length() - 1))
    }
    return host
  }

}
