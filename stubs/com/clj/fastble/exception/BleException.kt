// Stand-in for FastBle's BleException (com.clj.fastble is not served by any registry here).
package com.clj.fastble.exception

class BleException(description: String) : Exception(description)
