/*
 * Exposes a connector's description: its id, name, source kind and engines.
 */
package app.aggregate

import com.altatix.dataengineering.connector.ConnectorInfo

interface ConnectorProvider {
    val connectorInfo: ConnectorInfo
}
