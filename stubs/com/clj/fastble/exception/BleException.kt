// Stand-in for FastBle's BleException (com.clj.fastble, not served by any registry here).
package com.clj.fastble.exception

typealias BleException = Exception
