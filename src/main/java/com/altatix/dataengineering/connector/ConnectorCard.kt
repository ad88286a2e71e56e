/*
 * A connector's description together with the capabilities it offers.
 */
package com.altatix.dataengineering.connector

data class ConnectorCard(val info: ConnectorInfo, val capabilities: Set<Capability>)
