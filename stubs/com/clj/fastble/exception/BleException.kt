// Stand-in for FastBle's BleException (not served here).
package com.clj.fastble.exception

/**
 * FastBle's BleException is an abstract class with a code and description, but here it is any
 * Exception.
 */
typealias BleException = Exception
