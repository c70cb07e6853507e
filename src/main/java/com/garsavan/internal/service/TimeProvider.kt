/*
 * Supplies epoch milliseconds; SystemTimeProvider reads the system wall clock.
 */
package com.garsavan.internal.service

interface TimeProvider {
    fun currentTimeMillis(): Long
}

internal class SystemTimeProvider : TimeProvider {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
