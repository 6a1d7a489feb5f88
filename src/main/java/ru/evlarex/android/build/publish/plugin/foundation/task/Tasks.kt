/*
 * GetLastTagSnapshotTask asks git for the newest tag matching the pattern and stores the tag,
 * version and commit counts in a properties file. Every TagSnapshotTask reads that file back. The
 * compute tasks derive the version code, version name, APK file name and changelog from it, each
 * writing one value to its output file. The params classes are nested inputs: annotated getters
 * enter up-to-date checks, while @Internal ones hold task references. RenameApkTask copies AGP's
 * APKs under the computed name.
 */
package ru.evlarex.android.build.publish.plugin.foundation.task

import com.android.build.api.artifact.ArtifactTransformationRequest
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import ru.evlarex.android.build.publish.plugin.core.enity.BuildVariant
import ru.evlarex.android.build.publish.plugin.core.strategy.AnnotatedTagMessageStrategy
import ru.evlarex.android.build.publish.plugin.core.strategy.ChangelogMessageStrategy
import ru.evlarex.android.build.publish.plugin.core.strategy.EmptyChangelogMessageStrategy
import ru.evlarex.android.build.publish.plugin.core.strategy.NotGeneratedChangelogMessageStrategy
import ru.evlarex.android.build.publish.plugin.foundation.config.ChangelogConfig
import ru.evlarex.android.build.publish.plugin.foundation.service.git.GitExecutorService
import java.io.File
import java.util.Properties

data class LastTagSnapshotTaskParams(
  @get:Input val buildVariant: BuildVariant,
  @get:Input val onlyFirstParent: Provider<Boolean>,
  @get:Input val rawTagPattern: Provider<String>,
)

data class ComputeApkOutputFileNameParams(
  @get:Input val buildVariant: BuildVariant,
  @get:Input val rawUnversionedOutputFileName: Provider<String>,
  @get:Input val addVersionCodeDuringBuild: Provider<Boolean>,
  @get:Input @get:Optional val overrideVersionCodeDuringBuild: Provider<Int>,
  @get:Input @get:Optional val overrideVersionNameDuringBuild: Provider<String>,
  @get:Internal val tagTaskProvider: Provider<GetLastTagSnapshotTask>,
)

data class ComputeVersionCodeParams(
  @get:Input val buildVariant: BuildVariant,
  @get:Input val addPatchDuringBuild: Provider<Boolean>,
  @get:Input val addCommitCountDuringBuild: Provider<Boolean>,
  @get:Input @get:Optional val overrideVersionCodeDuringBuild: Provider<Int>,
  @get:Internal val tagTaskProvider: Provider<GetLastTagSnapshotTask>,
)

data class ComputeVersionNameParams(
  @get:Input val buildVariant: BuildVariant,
  @get:Input val addPatchDuringBuild: Provider<Boolean>,
  @get:Input val addCommitCountDuringBuild: Provider<Boolean>,
  @get:Input @get:Optional val overrideVersionNameDuringBuild: Provider<String>,
  @get:Internal val tagTaskProvider: Provider<GetLastTagSnapshotTask>,
)

data class RenameApkTaskParams(
  val sourceApkDirProvider: Provider<Directory>,
  val buildVariant: BuildVariant,
  val apkOutputFileNameProvider: Provider<String>,
)

data class PrintLastIncreasedTagTaskParams(
  val buildVariant: BuildVariant,
  val tagTaskProvider: Provider<GetLastTagSnapshotTask>,
)

data class GenerateChangelogTaskParams(
  @get:Internal val changelogFileNameProvider: Provider<(String) -> String>,
  @get:Input @get:Optional val size: Provider<Int>,
  @get:Input val tagPattern: Provider<String>,
  @get:Input val buildVariant: BuildVariant,
  @get:Internal val tagTaskProvider: Provider<GetLastTagSnapshotTask>,
  @get:Input val annotatedTagMessageStrategyProvider: Provider<AnnotatedTagMessageStrategy>,
  @get:Input val changelogMessageStrategyProvider: Provider<ChangelogMessageStrategy>,
  @get:Input val emptyChangelogMessageStrategyProvider: Provider<EmptyChangelogMessageStrategy>,
  @get:Input val notGeneratedChangelogMessageStrategyProvider: Provider<NotGeneratedChangelogMessageStrategy>,
  @get:Nested val changelogConfig: Provider<ChangelogConfig>,
)

/**
 * [buildNumber] counts the commits reachable from the last tag, [patch] those after it.
 */
data class TagSnapshot(
  val pattern: String,
  val tagName: String?,
  val buildVersion: String,
  val buildNumber: Int,
  val patch: Int,
) {

  /**
   * `v` and `1.4` give `v1.5`.
   */
  fun nextTag() = pattern + buildVersion.replace(Regex("\\d+(?=\\D*$)")) { "${it.value.toLong() + 1}" }

  // Stored as properties text. tagName is left out when null, since Properties rejects null
  // values, and read then gets null back for it.
  fun write(file: File) = file.writer().use { writer ->
    Properties().apply {
      putAll(mapOf("pattern" to pattern, "buildVersion" to buildVersion, "buildNumber" to "$buildNumber", "patch" to "$patch"))
      tagName?.let { put("tagName", it) }
    }.store(writer, null)
  }

  companion object {
    fun read(file: File) = Properties().apply { file.reader().use(::load) }.run {
      TagSnapshot(
        getProperty("pattern"),
        getProperty("tagName"),
        getProperty("buildVersion"),
        getProperty("buildNumber").toInt(),
        getProperty("patch").toInt(),
      )
    }
  }
}

abstract class GetLastTagSnapshotTask : DefaultTask() {
  @get:Nested abstract val params: Property<LastTagSnapshotTaskParams>
  @get:Internal abstract val gitExecutorService: Property<GitExecutorService>
  @get:OutputFile abstract val snapshotFile: RegularFileProperty

  @TaskAction
  fun takeSnapshot() = with(params.get()) {
    val git = gitExecutorService.get()
    val pattern = rawTagPattern.get()
    // The flag applies to describe and to both counts, so the tag and the counts come from the
    // same walk of history.
    val firstParent = if (onlyFirstParent.get()) arrayOf("--first-parent") else emptyArray()
    fun count(revision: String) = git.exec("rev-list", *firstParent, "--count", revision).toInt()
    val tagName = try {
      // --abbrev=0 yields the bare name of the nearest tag whose name starts with the pattern,
      // e.g. v1.4 for pattern v.
      git.exec("describe", "--tags", "--abbrev=0", "--match", "$pattern*", *firstParent, "HEAD")
    } catch (exception: GradleException) {
      // A failed describe, as when no tag matches, counts as no tag.
      null
    }
    val snapshot = if (tagName == null) {
      // With no tag, the default version name (or an empty string) is the version, the build
      // number is 0 and all of HEAD's history counts as patch.
      TagSnapshot(pattern, null, buildVariant.defaultVersionName.orEmpty(), 0, count("HEAD"))
    } else {
      // Test repository: v1.4 on the fifth commit with two commits after it gives buildVersion
      // 1.4, buildNumber 5 and patch 2.
      TagSnapshot(pattern, tagName, tagName.removePrefix(pattern), count(tagName), count("$tagName..HEAD"))
    }
    snapshot.write(snapshotFile.get().asFile)
  }
}

abstract class TagSnapshotTask : DefaultTask() {
  @get:InputFile abstract val snapshotFile: RegularFileProperty
  @get:Internal protected val snapshot get() = TagSnapshot.read(snapshotFile.get().asFile)
}

/**
 * Writes its value to [outputFile], where other tasks and AGP read it.
 */
abstract class ComputeValueTask : TagSnapshotTask() {
  @get:OutputFile abstract val outputFile: RegularFileProperty

  protected fun write(value: Any) = outputFile.get().asFile.writeText("$value")
}

abstract class ComputeVersionCodeTask : ComputeValueTask() {
  @get:Nested abstract val params: Property<ComputeVersionCodeParams>
  /**
   * Lazily reads the written code. Mapping the output file keeps the dependency on this task for
   * consumers.
   */
  @get:Internal val versionCode get() = outputFile.map { it.asFile.readText().toInt() }

  @TaskAction
  fun compute() = with(params.get()) {
    // An override skips reading the snapshot. Otherwise the result is the default code (or 0) plus
    // the enabled counts: 100 + 5 + 2 gives 107 in the test repository.
    write(overrideVersionCodeDuringBuild.orNull ?: snapshot.let {
      (buildVariant.defaultVersionCode ?: 0) +
        (if (addCommitCountDuringBuild.get()) it.buildNumber else 0) +
        (if (addPatchDuringBuild.get()) it.patch else 0)
    })
  }
}

/**
 * buildVersion, then `.<patch>` and `-<buildNumber + patch>` as the flags say: `1.4.2-7`.
 */
abstract class ComputeVersionNameTask : ComputeValueTask() {
  @get:Nested abstract val params: Property<ComputeVersionNameParams>
  @get:Internal val versionName get() = outputFile.map { it.asFile.readText() }

  @TaskAction
  fun compute() = with(params.get()) {
    // The override replaces the whole name, flags included. Without a tag, buildNumber is 0, so
    // the dash part is HEAD's commit count.
    write(overrideVersionNameDuringBuild.orNull ?: snapshot.let {
      it.buildVersion +
        (if (addPatchDuringBuild.get()) ".${it.patch}" else "") +
        (if (addCommitCountDuringBuild.get()) "-${it.buildNumber + it.patch}" else "")
    })
  }
}

/**
 * `app-debug.apk` becomes `app-debug-<version name>-<version code>.apk`.
 */
abstract class ComputeApkOutputFileNameTask : ComputeValueTask() {
  @get:Nested abstract val params: Property<ComputeApkOutputFileNameParams>
  @get:Internal val apkOutputFileName get() = outputFile.map { it.asFile.readText() }

  @TaskAction
  fun compute() = with(params.get()) {
    // Read once, as every access of snapshot reparses the file.
    val snapshot = snapshot
    val versionName = overrideVersionNameDuringBuild.orNull ?: snapshot.buildVersion
    // Unlike ComputeVersionCodeTask, this ignores the default code and both add flags: buildNumber
    // 5 and patch 2 give 7.
    val versionCode = overrideVersionCodeDuringBuild.orNull ?: (snapshot.buildNumber + snapshot.patch)
    val suffix = "-$versionName" + if (addVersionCodeDuringBuild.get()) "-$versionCode" else ""
    // A name not ending in .apk still gets .apk appended after the suffix.
    write(rawUnversionedOutputFileName.get().removeSuffix(".apk") + suffix + ".apk")
  }
}

/**
 * AGP's APK transform: copies each APK under the computed name.
 */
abstract class RenameApkTask : DefaultTask() {
  @get:InputFiles abstract val sourceApkDirProvider: DirectoryProperty
  @get:OutputDirectory abstract val renamedApkDirProvider: DirectoryProperty
  @get:Input abstract val apkOutputFileNameProvider: Property<String>
  @get:Internal abstract val transformationRequest: Property<ArtifactTransformationRequest<RenameApkTask>>

  /**
   * submit calls the lambda for each built APK and records the file it returns. The test sees that
   * file's name in the new output-metadata.json. overwrite lets a rerun replace an earlier copy.
   */
  @TaskAction
  fun rename() = transformationRequest.get().submit(this) { builtArtifact ->
    File(builtArtifact.outputFile)
      .copyTo(renamedApkDirProvider.file(apkOutputFileNameProvider).get().asFile, overwrite = true)
  }
}

abstract class PrintLastIncreasedTagTask : TagSnapshotTask() {
  /**
   * nextTag raises the last run of digits in buildVersion and keeps what follows it. 1.4-rc would
   * give 1.5-rc, and a version without digits stays as is.
   */
  @TaskAction
  fun print() = println(snapshot.nextTag())
}

/**
 * An annotated tag's message, else the kept messages of the commits after it, newest first.
 */
abstract class GenerateChangelogTask : ComputeValueTask() {
  @get:Nested abstract val params: Property<GenerateChangelogTaskParams>
  @get:Internal abstract val gitExecutorService: Property<GitExecutorService>

  @TaskAction
  fun generate() = with(params.get()) {
    val git = gitExecutorService.get()
    val config = changelogConfig.get()
    val tagName = snapshot.tagName
    val changelog = when {
      // No tag: the text names tagPattern, as in the test's "no tag matches x".
      tagName == null -> notGeneratedChangelogMessageStrategyProvider.get().build(tagPattern.get())
      // cat-file -t prints tag for an annotated tag and commit for a lightweight one. Only an
      // annotated tag's message is used, even when commits follow it.
      git.exec("cat-file", "-t", tagName) == "tag" ->
        annotatedTagMessageStrategyProvider.get().build(tagName, git.exec("tag", "-l", "--format=%(contents)", tagName))
      else -> {
        // size limits how many of the newest commits are read, before the strategy drops any.
        val limit = size.orNull?.let { arrayOf("--max-count=$it") } ?: emptyArray()
        // %x1e ends each message, as a message may hold any other character.
        git.exec("log", "--format=%B%x1e", *limit, "$tagName..HEAD").split('\u001e')
          .filter { it.isNotBlank() }
          .mapNotNull {
            // Blank pieces, such as the newline after the last separator, are dropped before this
            // step. A null from the strategy leaves the commit out. With none kept, the
            // empty-changelog text is used, e.g. No changes since v1.4.
            changelogMessageStrategyProvider.get()
              .build(it.trim(), config.commitMessageKey.get(), config.excludeMessageKey.getOrElse(false))
          }
          .joinToString("\n")
          .ifEmpty { emptyChangelogMessageStrategyProvider.get().build(tagName) }
      }
    }
    val issueUrlPrefix = config.issueUrlPrefix.get()
    // Applies to every branch's text: a match such as APP-1 becomes a Markdown link whose target
    // is the prefix followed by APP-1.
    write(changelog.replace(Regex(config.issueNumberPattern.get())) { "[${it.value}]($issueUrlPrefix${it.value})" })
  }
}
