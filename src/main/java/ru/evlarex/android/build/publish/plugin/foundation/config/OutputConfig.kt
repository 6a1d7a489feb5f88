/*
 * One named block of version and naming settings: the tag prefix, whether history follows first
 * parents only, and flags and overrides for the version code, version name and APK name.
 */
package ru.evlarex.android.build.publish.plugin.foundation.config

import org.gradle.api.provider.Property

abstract class OutputConfig {

  abstract val name: String

  /**
   * The tags' prefix; `${variant}` in it stands for the variant name.
   */
  abstract val tagPattern: Property<String>

  abstract val buildSnapshotForFirstParentOnly: Property<Boolean>

  abstract val addVersionCodeDuringBuild: Property<Boolean>

  abstract val addPatchDuringBuild: Property<Boolean>

  abstract val addCommitCountDuringBuild: Property<Boolean>

  abstract val overrideVersionCodeDuringBuild: Property<Int>

  abstract val overrideVersionNameDuringBuild: Property<String>
}
