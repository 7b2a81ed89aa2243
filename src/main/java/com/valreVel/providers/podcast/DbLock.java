/*
 * Adds nothing to ReentrantLock; the provider's shared database lock is one instance of it.
 */
package com.valreVel.providers.podcast;

import java.util.concurrent.locks.ReentrantLock;

final class DbLock extends ReentrantLock {
}
