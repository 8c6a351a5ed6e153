/*
 * userSubject is kept private and read through userSubject(), which may return null.
 */
package com.jetbrains.codeWithMe.client

/** What a guest's client tells the host about itself when its connection is negotiated. */
class ClientInfo(val shortName: String, val version: String, private val userSubject: String?) {
  fun userSubject(): String? = userSubject
}
