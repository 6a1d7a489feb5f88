/*
 * Carries what the tasks need from one AGP variant: its name, flavors, build type, and default
 * version code and name.
 */
package ru.evlarex.android.build.publish.plugin.core.enity

import java.io.Serializable

// A task input, so Serializable.
data class BuildVariant(
  val name: String,
  val flavorName: String?,
  val buildType: String?,
  val productFlavors: List<ProductFlavor>,
  val defaultVersionCode: Int?,
  val defaultVersionName: String?,
) : Serializable {

  data class ProductFlavor(val key: String, val value: String) : Serializable
}
