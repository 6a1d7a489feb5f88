/*
 * Bundles one variant's lazily computed results for other plugins' extensions: changelog text,
 * file and task, version code and name, the snapshot task, and the APK and bundle files. All are
 * providers, so they can be wired into tasks before they are computed.
 */
package ru.evlarex.android.build.publish.plugin.core.enity

import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import ru.evlarex.android.build.publish.plugin.foundation.task.GenerateChangelogTask
import ru.evlarex.android.build.publish.plugin.foundation.task.GetLastTagSnapshotTask

data class ExtensionInput(
  val changelog: Changelog,
  val output: Output,
  val buildVariant: BuildVariant,
) {

  data class Changelog(
    val commitHistory: Provider<() -> String?>,
    val content: Provider<() -> String?>,
    val contentFile: Provider<RegularFile>,
    val file: Provider<GenerateChangelogTask>,
  )

  data class Output(
    val versionCode: Provider<Int>,
    val versionName: Provider<String>,
    val buildSnapshot: Provider<GetLastTagSnapshotTask>,
    val apkFile: Provider<RegularFile>,
    val bundleFile: Provider<RegularFile>,
  )
}
