/*
 * A single-method callback for the init result; being a fun interface, Kotlin callers can pass a
 * lambda.
 */
package com.garsavan

fun interface GarsavanInitCallback {
    fun onInit(response: GarsavanInitResponse)
}
