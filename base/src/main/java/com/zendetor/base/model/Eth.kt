/*
 * Two fixed lists that the wallet tests expect in every approved eip155 namespace, next to the
 * given accounts and chains.
 */
package com.zendetor.base.model

/**
 * What an EIP-155 wallet approves by default.
 */
object Eth {
    val defaultMethods = listOf(
        "eth_sendTransaction",
        "eth_signTransaction",
        "eth_sign",
        "personal_sign",
        "eth_signTypedData",
        "eth_signTypedData_v4",
    )
    val defaultEvents = listOf("chainChanged", "accountsChanged")
}
