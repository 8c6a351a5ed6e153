/*
 * These are data classes, so models with equal client id values compare equal.
 */
package com.jetbrains.codeWithMe.model

/** A user of the shared project, one for each client. */
data class RdUserModel(val userId: RdUserId)

data class RdUserId(val clientIdValue: String)
