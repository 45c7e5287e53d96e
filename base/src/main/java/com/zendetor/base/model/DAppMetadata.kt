/*
 * Plain value holder for an app's WalletConnect identity; redirect is optional.
 */
package com.zendetor.base.model

data class DAppMetadata(
    val walletConnectProjectId: String,
    val name: String,
    val description: String,
    val url: String,
    val icon: String,
    val redirect: String? = null,
)
