/*
 * Pluggable text builders for changelogs. One formats an annotated tag's message and one turns
 * each commit message into a line or drops it. Two supply the text when no commit is kept or no
 * tag is found. The objects are ready-made implementations, and GenerateChangelogTask picks one
 * per case.
 */
package ru.evlarex.android.build.publish.plugin.core.strategy

import java.io.Serializable

// Task inputs, so Serializable.

fun interface AnnotatedTagMessageStrategy : Serializable {
  fun build(tagName: String, tagMessage: String): String
}

/**
 * One commit message as a changelog line, or null to leave the commit out.
 */
fun interface ChangelogMessageStrategy : Serializable {
  fun build(commitMessage: String, commitMessageKey: String, excludeMessageKey: Boolean): String?
}

fun interface EmptyChangelogMessageStrategy : Serializable {
  fun build(tagName: String): String
}

fun interface NotGeneratedChangelogMessageStrategy : Serializable {
  fun build(tagPattern: String): String
}

object DecoratedAnnotatedTagMessageStrategy : AnnotatedTagMessageStrategy {
  /**
   * Tag v1.5 with message "Notes\n" gives v1.5, a newline and Notes, as trim drops the trailing
   * newline.
   */
  override fun build(tagName: String, tagMessage: String) = "$tagName\n${tagMessage.trim()}"
}

/**
 * Keeps a commit whose message holds the key: `- ` and the first line that holds it.
 */
object KeyAwareChangelogMessageStrategy : ChangelogMessageStrategy {
  /**
   * With key [CL] and excludeMessageKey, "Fix [CL] crash" gives "- Fix  crash". Only the ends are
   * trimmed, so the double space stays. A message with no line holding the key gives null.
   */
  override fun build(commitMessage: String, commitMessageKey: String, excludeMessageKey: Boolean) =
    commitMessage.lines().firstOrNull { commitMessageKey in it }
      ?.let { "- " + (if (excludeMessageKey) it.replace(commitMessageKey, "") else it).trim() }
}

object NoChangesChangelogMessageStrategy : EmptyChangelogMessageStrategy {
  override fun build(tagName: String) = "No changes since $tagName"
}

object NoChangesNotGeneratedChangelogMessageStrategy : NotGeneratedChangelogMessageStrategy {
  override fun build(tagPattern: String) = "Changelog not generated: no tag matches $tagPattern"
}
