/*
 * Four connection states; the transitions between them are not defined here.
 */
package com.welmevio.welmevio_sdr

enum class ConnectionState { OFFLINE, CONNECTING, ONLINE, ERROR }
