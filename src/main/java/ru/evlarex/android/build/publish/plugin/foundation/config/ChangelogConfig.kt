/*
 * Holds the changelog settings a build declares, as lazy Gradle properties that tasks read. Plain
 * values and message strategies are annotated as task inputs, so changing one makes Gradle rerun
 * tasks that use this config. The provider-valued fields are internal, so they take no part in
 * that up-to-date check. Each strategy function runs its lambda once, at call time, and stores the
 * result.
 */
package ru.evlarex.android.build.publish.plugin.foundation.config

import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import ru.evlarex.android.build.publish.plugin.core.strategy.AnnotatedTagMessageStrategy
import ru.evlarex.android.build.publish.plugin.core.strategy.ChangelogMessageStrategy
import ru.evlarex.android.build.publish.plugin.core.strategy.EmptyChangelogMessageStrategy
import ru.evlarex.android.build.publish.plugin.core.strategy.NotGeneratedChangelogMessageStrategy

abstract class ChangelogConfig {

  abstract val name: String

  @get:Input
  abstract val issueNumberPattern: Property<String>

  @get:Input
  abstract val issueUrlPrefix: Property<String>

  @get:Input
  abstract val commitMessageKey: Property<String>

  /**
   * Optional, so the value may stay unset without failing input validation.
   */
  @get:Input
  @get:Optional
  abstract val excludeMessageKey: Property<Boolean>

  /**
   * The most commits the changelog reads.
   */
  @get:Input
  @get:Optional
  abstract val size: Property<Int>

  /**
   * The file name for a variant name; `<variant>.md` when null.
   */
  @get:Internal
  var changelogFileNameProvider: Provider<(String) -> String>? = null

  /**
   * Null when not configured, and the wrapped function may itself return null.
   */
  @get:Internal
  var commitHistoryProvider: Provider<() -> String?>? = null

  @get:Internal
  var changelogContentProvider: Provider<() -> String?>? = null

  @get:Internal
  var changelogContentFileProvider: Provider<RegularFile>? = null

  /**
   * Internal to the module, so build scripts set it only through the function of the same name
   * below.
   */
  @get:Input
  @get:Optional
  internal abstract val annotatedTagMessageStrategy: Property<AnnotatedTagMessageStrategy>

  @get:Input
  @get:Optional
  internal abstract val changelogMessageStrategy: Property<ChangelogMessageStrategy>

  @get:Input
  @get:Optional
  internal abstract val emptyChangelogMessageStrategy: Property<EmptyChangelogMessageStrategy>

  @get:Input
  @get:Optional
  internal abstract val notGeneratedChangelogMessageStrategy:
    Property<NotGeneratedChangelogMessageStrategy>

  /**
   * The lambda runs immediately, not lazily, and a later call overwrites the stored value.
   */
  fun annotatedTagMessageStrategy(action: () -> AnnotatedTagMessageStrategy) {
    annotatedTagMessageStrategy.set(action())
  }

  fun changelogMessageStrategy(action: () -> ChangelogMessageStrategy) {
    changelogMessageStrategy.set(action())
  }

  fun emptyChangelogMessageStrategy(action: () -> EmptyChangelogMessageStrategy) {
    emptyChangelogMessageStrategy.set(action())
  }

  fun notGeneratedChangelogMessageStrategy(action: () -> NotGeneratedChangelogMessageStrategy) {
    notGeneratedChangelogMessageStrategy.set(action())
  }
}
