// Stand-in for React Native's device event emitter (see README): the context hands emit to JavaScript.
package com.facebook.react.modules.core

/**
 * Only the emitter interface is kept; React Native's class is also a native module.
 */
class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
