/*
 * Keeps three strings in one process-wide object: they start empty, each init call replaces all
 * three, and the getters return whatever was set last.
 */
package com.zendetor.base

/**
 * Holds the project's credentials, set once by the host app before the parts are used.
 */
object ParticleNetwork {
    private var projectId = ""
    private var clientKey = ""
    private var walletConnectProjectId = ""

    fun init(projectId: String, clientKey: String, walletConnectProjectId: String) {
        this.projectId = projectId
        this.clientKey = clientKey
        this.walletConnectProjectId = walletConnectProjectId
    }

    fun getProjectUUID(): String = projectId

    fun getProjectClientID(): String = clientKey

    fun getWalletConnectProjectId(): String = walletConnectProjectId
}
