package app.aggregate

import com.altatix.dataengineering.connector.Capability
import com.altatix.dataengineering.connector.ConnectorCard

/** The app's connectors, resolved by id, with shared "not found"/"unsupported" errors. */
class ConnectorRegistry(private val connectors: List<ConnectorProvider>) {
    init {
        // findConnector returns the first match, so a repeated id would hide every later connector
        // with it.
        require(connectors.map { it.connectorInfo.id }.let { it.size == it.toSet().size }) {
            "Connector ids must be unique: ${connectors.map { it.connectorInfo.id }}"
        }
    }

    /** The card for every registered connector. */
    fun getConnectorCards(): List<ConnectorCard> =
        connectors.map { ConnectorCard(it.connectorInfo, Capability.capabilitiesOf(it)) }

    /** The registered connectors that are [FileRelationScanner]s. */
    fun getRecognizers(): List<FileRelationScanner> = connectors.filterIsInstance<FileRelationScanner>()

    /** The connector with [id], or a 404 naming the connectors that do exist. */
    fun findConnector(id: String): ConnectorProvider =
        connectors.firstOrNull { it.connectorInfo.id == id }
            ?: throw RequestException(
                404,
                "DATA_NOT_FOUND",
                "There is no connector \"$id\". Known: ${connectors.joinToString { it.connectorInfo.id }}.",
            )

    /** [findConnector] narrowed to one that can browse a source, or a 422. */
    fun findBrowsableConnector(id: String): RelationCatalog =
        findConnector(id) as? RelationCatalog ?: throw unsupportedError(id, "browse a source")

    /** [findConnector] narrowed to one that can read data, or a 422. */
    fun findReadableConnector(id: String): ReadPlanner =
        findConnector(id) as? ReadPlanner ?: throw unsupportedError(id, "read data")

    /**
     * Only called after findConnector has found id, so the repeated lookups here cannot throw the
     * 404.
     */
    private fun unsupportedError(id: String, action: String): RequestException =
        RequestException(
            422,
            "DATA_UNSUPPORTED",
            "${findConnector(id).connectorInfo.name} cannot $action; it supports " +
                "${Capability.capabilitiesOf(findConnector(id)).joinToString { it.id }}.",
        )
}
