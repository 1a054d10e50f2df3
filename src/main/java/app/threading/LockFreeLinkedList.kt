/*
 * Sentinel value and a helper that unwraps list entries into LockFreeLinkedListNode.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.threading

import kotlinx.coroutines.internal.LockFreeLinkedListNode

internal val CONDITION_FALSE: Any = Symbol("CONDITION_FALSE")

/**
 * A Removed wrapper yields its ref; any other non-node value throws ClassCastException.
 */
internal fun Any.asLockFreeNode() = (this as? Removed)?.ref ?: this as LockFreeLinkedListNode
