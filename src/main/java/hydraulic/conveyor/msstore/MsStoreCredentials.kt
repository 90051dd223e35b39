/*
 * Bundles tenant, client and store identifiers with a client secret.
 */
package hydraulic.conveyor.msstore

/**
 * Being a data class, its generated toString prints clientSecret too.
 */
data class MsStoreCredentials(val tenantId: String, val clientId: String, val clientSecret: String, val storeId: String)
