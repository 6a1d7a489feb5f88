/*
 * Log texts naming the extension being configured and the output block a variant resolved to.
 */
package ru.evlarex.android.build.publish.plugin.foundation.messages

fun configureExtensionMessage(extension: String, variantName: String) =
  "Configuring $extension for variant '$variantName'"

fun resolvedOutputConfig(configName: String, variantName: String) =
  "Output config '$configName' used for variant '$variantName'"
