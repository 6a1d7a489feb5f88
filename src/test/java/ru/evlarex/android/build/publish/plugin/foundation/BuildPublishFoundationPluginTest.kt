/*
 * Exercises the plugin end to end in a temporary git repository. Each test writes commits and
 * tags, appends settings to the example build script, runs tasks through the in-process runner,
 * and checks the files they write or the text they print.
 */
package ru.evlarex.android.build.publish.plugin.foundation

import com.android.build.api.variant.VariantOutput
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

class BuildPublishFoundationPluginTest {

  @TempDir
  lateinit var dir: File

  /**
   * The user name and email are passed on each call, so commits work without any git config.
   */
  private fun git(vararg args: String) =
    ProcessBuilder("git", "-c", "user.name=t", "-c", "user.email=t@t", *args).directory(dir).start().waitFor()

  // example/build.gradle and [extra] in a repo of 5 commits tagged v1.3 and v1.4, then [messages].
  private fun project(vararg messages: String, tagged: Boolean = true, extra: String = "") {
    git("init", "-q")
    // Commits are c, c, cv1.3, c, cv1.4, then c plus each message, with tags on the third and
    // fifth. So v1.4 counts 5 commits and each message adds 1 to patch. A message starting with v
    // would be tagged as well.
    for (tag in listOf("", "", "v1.3", "", "v1.4") + messages) {
      git("commit", "-q", "--allow-empty", "-m", "c$tag")
      if (tagged && tag.startsWith("v")) git("tag", tag)
    }
    script(extra)
  }

  /**
   * Rewrites build.gradle from the example each time, so settings from an earlier call are
   * dropped.
   */
  private fun script(extra: String) = File(dir, "build.gradle").writeText(File("example/build.gradle").readText() + extra)

  private fun output(settings: String) = "\nbuildPublishFoundation.output.getByName('default') { $settings }"

  private fun run(task: String, file: String) = runTasks(dir, task).let { File(dir, "build/$file").readText() }

  /**
   * Swaps System.out for a buffer while the tasks run, since the printing tasks write there
   * directly.
   */
  private fun printed(task: String) = ByteArrayOutputStream().also {
    val stdout = System.out
    System.setOut(PrintStream(it))
    runTasks(dir, task)
    System.setOut(stdout)
  }.toString().lines()

  /**
   * Lays out what AGP's packaging would leave: one APK and its metadata, as the runner skips AGP's
   * own tasks.
   */
  private fun placeApk() = File(dir, "build/intermediates/apk/debug/packageDebug").run {
    mkdirs()
    File(this, "a.apk").writeText("apk")
    File(this, "output-metadata.json").writeText(
      """{"version":3,"artifactType":{"type":"APK","kind":"Directory"},"applicationId":"a","variantName":"debug",
        "elements":[{"type":"SINGLE","outputFile":"a.apk"}]}""",
    )
  }

  @Test
  fun `applying needs AGP, registers each variant's tasks and fails for a variant without output block`() {
    File(dir, "build.gradle").writeText("apply plugin: 'ru.evlarex.android.build.publish.foundation'")
    // Without AGP, the plugin's check throws during evaluation, and its message names the Android
    // plugin.
    assertTrue("'com.android.application'" in assertThrows<Exception> { evaluate(dir) }.stackTraceToString())
    // Clearing all output blocks still lets tasks register. A debug task then finds neither its
    // own block nor default.
    project(extra = "\nbuildPublishFoundation.output.clear()")
    val tasks = evaluate(dir).tasks
    listOf("getLastTagSnapshot", "computeVersionCode", "computeVersionName", "computeApkOutputFileName", "renameApk",
      "printLastIncreasedTag", "generateChangelog").forEach { tasks.getByName("${it}Release") }
    assertTrue("'debug' or 'default'" in assertThrows<Exception> { runTasks(dir, "computeVersionCodeDebug") }.stackTraceToString())
  }

  @Test
  fun `the snapshot holds the last tag and the next tag is printed`() {
    project("a", "b")
    // buildVersion 1.4 raised at its last number, after pattern v.
    assertTrue("v1.5" in printed("printLastIncreasedTagDebug"))
    val snapshot = File(dir, "build/buildPublish/debug/getLastTagSnapshot").readLines()
    assertTrue(snapshot.containsAll(listOf("tagName=v1.4", "buildVersion=1.4", "buildNumber=5", "patch=2")))
  }

  @Test
  fun `without a tag the default version name is increased`() {
    // No tag: the snapshot takes defaultConfig's version name, and printing raises its last number
    // to give v1.1.
    project(tagged = false, extra = output("buildSnapshotForFirstParentOnly = false"))
    assertTrue("v1.1" in printed("printLastIncreasedTagDebug"))
  }

  private fun versions(settings: String): List<Any> {
    // Records each variant's first output, so the code and name set on it can be read after the
    // tasks run.
    script(output(settings) + "\nandroidComponents.onVariants(androidComponents.selector().all()) { project.ext[it.name] = it.outputs[0] }")
    val out = runTasks(dir, "computeVersionCodeDebug", "computeVersionNameDebug").extensions.extraProperties["debug"] as VariantOutput
    return listOf(out.versionCode.get(), out.versionName.get())
  }

  @Test
  fun `versions add the commits and the patch unless turned off or overridden`() {
    project("a", "b")
    // Code 100 + 5 + 2 = 107; name 1.4, then .2, then -7.
    assertEquals(listOf(107, "1.4.2-7"), versions(""))
    assertEquals(listOf(100, "1.4"), versions("addPatchDuringBuild = false; addCommitCountDuringBuild = false"))
    assertEquals(listOf(5, "2.0"), versions("overrideVersionCodeDuringBuild = 5; overrideVersionNameDuringBuild = '2.0'"))
  }

  @Test
  fun `the APK is renamed through AGP's transform`() {
    project("a", "b")
    placeApk()
    // The APK name uses buildNumber + patch, 7, as its code, not the variant's 107.
    val name = "${dir.name}-debug-1.4-7.apk"
    assertEquals("apk", run("renameApkDebug", "outputs/apk/debug/$name"))
    assertTrue("\"$name\"" in File(dir, "build/outputs/apk/debug/output-metadata.json").readText())
  }

  @Test
  fun `the APK name leaves out the code when told and takes the overrides`() {
    project(extra = output("addVersionCodeDuringBuild = false"))
    val file = "buildPublish/debug/computeApkOutputFileName"
    // Version name 1.4 with the code part left out.
    assertEquals("${dir.name}-debug-1.4.apk", run("computeApkOutputFileNameDebug", file))
    script(output("overrideVersionCodeDuringBuild = 5; overrideVersionNameDuringBuild = '2.0'"))
    assertEquals("${dir.name}-debug-2.0-5.apk", run("computeApkOutputFileNameDebug", file))
  }

  @Test
  fun `the changelog follows the last tag and the commits after it`() {
    fun changelog() = run("generateChangelogDebug", "changelogs/debug.md")
    project("no key")
    // The only commit after v1.4 lacks the key, so nothing is kept.
    assertEquals("No changes since v1.4", changelog())
    git("commit", "-q", "--allow-empty", "-m", "Fix [CL] crash APP-1\n\n[CL] body")
    // The key is cut from the first line only, which leaves a double space, and the issue number
    // becomes a link.
    assertEquals("- Fix  crash [APP-1](https://tracker.example.com/browse/APP-1)", changelog())
    git("tag", "-a", "v1.5", "-m", "Notes\n")
    // The new annotated tag becomes the last tag, and its message replaces the commit list.
    assertEquals("v1.5\nNotes", changelog())
    script(output("tagPattern = 'x'"))
    // With pattern x no tag is found, so there is no range to read.
    assertEquals("Changelog not generated: no tag matches x", changelog())
  }

  @Test
  fun `a changelog strategy set in the block replaces the default`() {
    project("one", extra = "\nbuildPublishFoundation.changelog.getByName('default').changelogMessageStrategy {" +
      " { message, key, exclude -> message } as ru.evlarex.android.build.publish.plugin.core.strategy.ChangelogMessageStrategy }")
    // The identity strategy keeps the raw message: c followed by one.
    assertEquals("cone", run("generateChangelogDebug", "changelogs/debug.md"))
  }

  @Test
  fun `an extension added in the build script gets each variant's inputs`() {
    // The expected lines match the values other tests check: code 107, name 1.4.2-7 and the
    // renamed APK.
    project("[CL] a", "b")
    placeApk()
    val expected = listOf("versionCode: 107", "versionName: 1.4.2-7", "apkFile: $dir/build/outputs/apk/debug/${dir.name}-debug-1.4-7.apk",
      "changelogFile: $dir/build/changelogs/debug.md")
    assertTrue(printed("printDebugInputs").containsAll(expected))
  }
}
