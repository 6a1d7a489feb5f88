/*
 * Text for a failed lookup of both a variant's block and the default block.
 */
package ru.evlarex.android.build.publish.plugin.core.messages

fun requiredConfigurationNotFoundMessage(variantName: String, defaultName: String) =
  "No configuration named '$variantName' or '$defaultName' found"
