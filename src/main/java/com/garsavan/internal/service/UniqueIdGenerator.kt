/*
 * Returns a new random UUID string each time the instance is invoked.
 */
package com.garsavan.internal.service

import java.util.UUID

internal class UniqueIdGenerator {
    operator fun invoke(): String = UUID.randomUUID().toString()
}
