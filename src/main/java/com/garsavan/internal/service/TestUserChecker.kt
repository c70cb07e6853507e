/*
 * Declares an internal class with no members, state or behavior.
 */
package com.garsavan.internal.service

internal class TestUserChecker
