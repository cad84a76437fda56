// Stand-in for React Native's mapping of merged native libraries (see README).
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

/**
 * Maps no library names, unlike React Native's, which redirects merged ones.
 */
object OpenSourceMergedSoMapping : ExternalSoMapping
