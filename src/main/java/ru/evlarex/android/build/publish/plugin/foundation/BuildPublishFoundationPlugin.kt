/*
 * Gradle plugin for Android application projects that, for each variant, registers tasks for a tag
 * snapshot, version code and name, the APK file name, APK renaming, printing the last tag and
 * generating a changelog. `apply` first creates the `buildPublishFoundation` extension and a
 * shared logger service, then applies the git executor plugin. In the `onVariants` callback, all
 * settings are read through lazy providers, so values from the build script are picked up when
 * tasks run, not at `apply` time. Task outputs are chained through `flatMap`/`zip`, which carries
 * task dependencies. They are also handed to every project extension implementing
 * `BuildPublishConfigurableExtension` and written back into the variant's version code and name.
 */
package ru.evlarex.android.build.publish.plugin.foundation

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.impl.VariantOutputImpl
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import ru.evlarex.android.build.publish.plugin.core.api.extension.BuildPublishConfigurableExtension
import ru.evlarex.android.build.publish.plugin.core.enity.BuildVariant
import ru.evlarex.android.build.publish.plugin.core.enity.ExtensionInput
import ru.evlarex.android.build.publish.plugin.core.logger.LoggerService
import ru.evlarex.android.build.publish.plugin.core.logger.LoggerServiceExtension
import ru.evlarex.android.build.publish.plugin.core.messages.requiredConfigurationNotFoundMessage
import ru.evlarex.android.build.publish.plugin.core.strategy.DecoratedAnnotatedTagMessageStrategy
import ru.evlarex.android.build.publish.plugin.core.strategy.KeyAwareChangelogMessageStrategy
import ru.evlarex.android.build.publish.plugin.core.strategy.NoChangesChangelogMessageStrategy
import ru.evlarex.android.build.publish.plugin.core.strategy.NoChangesNotGeneratedChangelogMessageStrategy
import ru.evlarex.android.build.publish.plugin.core.util.serviceName
import ru.evlarex.android.build.publish.plugin.foundation.config.ChangelogConfig
import ru.evlarex.android.build.publish.plugin.foundation.extension.BuildPublishFoundationExtension
import ru.evlarex.android.build.publish.plugin.foundation.messages.configureExtensionMessage
import ru.evlarex.android.build.publish.plugin.foundation.messages.resolvedOutputConfig
import ru.evlarex.android.build.publish.plugin.foundation.service.git.GitExecutorServicePlugin
import ru.evlarex.android.build.publish.plugin.foundation.task.ChangelogTasksRegistrar
import ru.evlarex.android.build.publish.plugin.foundation.task.ComputeApkOutputFileNameParams
import ru.evlarex.android.build.publish.plugin.foundation.task.ComputeVersionCodeParams
import ru.evlarex.android.build.publish.plugin.foundation.task.ComputeVersionNameParams
import ru.evlarex.android.build.publish.plugin.foundation.task.GenerateChangelogTaskParams
import ru.evlarex.android.build.publish.plugin.foundation.task.LastTagSnapshotTaskParams
import ru.evlarex.android.build.publish.plugin.foundation.task.PrintLastIncreasedTagTaskParams
import ru.evlarex.android.build.publish.plugin.foundation.task.RenameApkTaskParams
import ru.evlarex.android.build.publish.plugin.foundation.task.TagTasksRegistrar
import ru.evlarex.android.build.publish.plugin.foundation.validate.stopExecutionIfNotSupported

abstract class BuildPublishFoundationPlugin : Plugin<Project> {

  override fun apply(project: Project) {
    // Runs before the extension, the service or any task is created.
    stopExecutionIfNotSupported(project)

    // The extension must exist before `onVariants` runs, because the providers built there read
    // `output` and `changelog` from it.
    val extension = project.extensions.create(
      BUILD_PUBLISH_FOUNDATION_EXTENSION_NAME,
      BuildPublishFoundationExtension::class.java,
    )

    // `getByType` throws when the project has no application Android components extension, so the
    // plugin only works on application modules.
    val androidComponents = project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
    // The service name comes from `project.serviceName`. With Gradle's `registerIfAbsent`, the
    // spec block only runs for the first registration under that name, so `verboseLogging` is
    // bound from the extension of whichever project registers first.
    val loggerService = project.gradle.sharedServices.registerIfAbsent(
      project.serviceName("loggerService"),
      LoggerService::class.java,
    ) { spec ->
      spec.parameters.verboseLogging.set(extension.verboseLogging)
    }
    // Exposes the service provider on the project so the variant callback below can look it up by
    // type.
    project.extensions.create(
      "loggerServiceExtension",
      LoggerServiceExtension::class.java,
      loggerService,
    )
    project.pluginManager.apply(GitExecutorServicePlugin::class.java)

    // Called once per variant. `.get()` creates the logger service during configuration so config
    // resolution can log.
    androidComponents.onVariants { variant ->
      val logger = project.extensions
        .getByType(LoggerServiceExtension::class.java)
        .service.get()
      // Blank flavor and build type names become null. For example, a variant with no flavors
      // gives `flavorName` "" and stores null. Default version code and name are read from the
      // project for each variant.
      val buildVariant = BuildVariant(
        name = variant.name,
        flavorName = variant.flavorName.takeIf { !it.isNullOrBlank() },
        buildType = variant.buildType.takeIf { !it.isNullOrBlank() },
        productFlavors = variant.productFlavors.map { (key, value) ->
          BuildVariant.ProductFlavor(key = key, value = value)
        },
        defaultVersionCode = project.getDefaultVersionCode(),
        defaultVersionName = project.getDefaultVersionName(),
      )

      // Keeps only the output whose `fullName` equals the variant name, cast to the implementation
      // type. Its `outputFileName`, `versionCode` and `versionName` are used below. With no match,
      // nothing is registered for this variant.
      val variantOutputBuilder = variant.outputs
        .firstOrNull { it is VariantOutputImpl && it.fullName == buildVariant.name } as? VariantOutputImpl
      // variantOutputBuilder will be null for unmatched variants
      if (variantOutputBuilder != null) {
        // Picks the output config named after the variant, else the one named "default". If
        // neither exists, `getByName` throws, and the error is rethrown as a `GradleException`
        // naming the variant and "default". The choice is logged each time the provider is
        // evaluated.
        val outputExtensionProvider = project.providers.provider {
          try {
            extension.output.findByName(buildVariant.name)
              ?: extension.output.getByName("default")
          } catch (exception: Throwable) {
            throw GradleException(
              requiredConfigurationNotFoundMessage(
                buildVariant.name,
                "default",
              ),
              exception,
            )
          }.also { outputExtension ->
            logger.info(resolvedOutputConfig(outputExtension.name, buildVariant.name))
          }
        }

        // `"\${variant}"` is the literal text `${variant}`, not a Kotlin template. A pattern
        // "app-${variant}" for variant "release" becomes "app-release". The same resolved pattern
        // feeds both the snapshot and the changelog tasks.
        val rawTagPattern = outputExtensionProvider.flatMap { outputExtension ->
          outputExtension.tagPattern.map { pattern ->
            pattern
              .replace("\${variant}", buildVariant.name)
          }
        }

        // One snapshot task per variant is shared by every task below.
        // `buildSnapshotForFirstParentOnly` defaults to true when unset.
        val getLastTagTaskProvider = TagTasksRegistrar.registerGetLastTagSnapshotTask(
          project = project,
          params = LastTagSnapshotTaskParams(
            buildVariant = buildVariant,
            onlyFirstParent = outputExtensionProvider
              .flatMap { it.buildSnapshotForFirstParentOnly }
              .orElse(true),
            rawTagPattern = rawTagPattern,
          ),
        )

        // The file name as it stands before this plugin changes anything. It is passed on so the
        // computed name can build on it.
        val rawUnversionedOutputFileName = variantOutputBuilder.outputFileName

        // `addVersionCodeDuringBuild` defaults to true. The two override settings have no default
        // and stay absent when unset.
        val computeApkOutputFileNameTaskProvider = TagTasksRegistrar.registerComputeApkOutputFileNameTask(
          project = project,
          params = ComputeApkOutputFileNameParams(
            buildVariant = buildVariant,
            rawUnversionedOutputFileName = rawUnversionedOutputFileName,
            addVersionCodeDuringBuild = outputExtensionProvider
              .flatMap { it.addVersionCodeDuringBuild }
              .orElse(true),
            overrideVersionCodeDuringBuild = outputExtensionProvider
              .flatMap { it.overrideVersionCodeDuringBuild },
            overrideVersionNameDuringBuild = outputExtensionProvider
              .flatMap { it.overrideVersionNameDuringBuild },
            tagTaskProvider = getLastTagTaskProvider,
          ),
        )

        // Patch and commit count are both added by default. The override stays absent unless
        // configured.
        val computeVersionCodeTaskProvider = TagTasksRegistrar.registerComputeVersionCodeTask(
          project = project,
          params = ComputeVersionCodeParams(
            buildVariant = buildVariant,
            addPatchDuringBuild = outputExtensionProvider
              .flatMap { it.addPatchDuringBuild }
              .orElse(true),
            addCommitCountDuringBuild = outputExtensionProvider
              .flatMap { it.addCommitCountDuringBuild }
              .orElse(true),
            overrideVersionCodeDuringBuild = outputExtensionProvider
              .flatMap { it.overrideVersionCodeDuringBuild },
            tagTaskProvider = getLastTagTaskProvider,
          ),
        )

        // Takes the same defaults as the version code task, but with the version name override.
        val computeVersionNameTaskProvider = TagTasksRegistrar.registerComputeVersionNameTask(
          project = project,
          params = ComputeVersionNameParams(
            buildVariant = buildVariant,
            addPatchDuringBuild = outputExtensionProvider
              .flatMap { it.addPatchDuringBuild }
              .orElse(true),
            addCommitCountDuringBuild = outputExtensionProvider
              .flatMap { it.addCommitCountDuringBuild }
              .orElse(true),
            overrideVersionNameDuringBuild = outputExtensionProvider
              .flatMap { it.overrideVersionNameDuringBuild },
            tagTaskProvider = getLastTagTaskProvider,
          ),
        )

        // Mapping the task provider keeps the task dependency, so any consumer of this name causes
        // the compute task to run.
        val apkOutputFileName = computeApkOutputFileNameTaskProvider.flatMap {
          it.apkOutputFileName
        }

        // Reads the APK directory the variant currently produces.
        val renameApkTaskProvider = TagTasksRegistrar.registerRenameApkTask(
          project = project,
          params = RenameApkTaskParams(
            sourceApkDirProvider = variant.artifacts.get(SingleArtifact.APK),
            buildVariant = buildVariant,
            apkOutputFileNameProvider = apkOutputFileName,
          ),
        )

        // `toTransformMany` on `SingleArtifact.APK` makes the rename task a transformer of the APK
        // directory. Later consumers of the APK artifact, including `bundleFile`'s siblings below,
        // get the task's `renamedApkDirProvider` instead of the original.
        val apkTransformationRequest = variant.artifacts.use(renameApkTaskProvider)
          .wiredWithDirectories(
            taskInput = {
              it.sourceApkDirProvider
            },
            taskOutput = {
              it.renamedApkDirProvider
            },
          )
          .toTransformMany(SingleArtifact.APK)

        // The request exists only after `toTransformMany` returns, so it is set here rather than
        // in the params. The task needs it to report its renamed outputs.
        renameApkTaskProvider.configure { task ->
          task.transformationRequest.set(apkTransformationRequest)
        }

        // Only needs the snapshot, so no config provider is passed.
        TagTasksRegistrar.registerPrintLastIncreasedTagTask(
          project = project,
          params = PrintLastIncreasedTagTaskParams(
            buildVariant = buildVariant,
            tagTaskProvider = getLastTagTaskProvider,
          ),
        )

        // Unlike the output config, a missing changelog config does not throw. The provider
        // returns null and becomes absent, so every value mapped from it below is absent too.
        val changelogExtensionProvider = project.providers.provider<ChangelogConfig> {
          extension.changelog.findByName(buildVariant.name)
            ?: extension.changelog.findByName("default")
        }
        // The file name lambda falls back to "<argument>.md". The fallback covers both cases: the
        // config has no provider at all (null), or its provider has no value.
        val generateChangelogTaskProvider = ChangelogTasksRegistrar.registerGenerateChangelogTask(
          project = project,
          params = GenerateChangelogTaskParams(
            changelogFileNameProvider = changelogExtensionProvider.flatMap { changelogExtension ->
              changelogExtension.changelogFileNameProvider?.orElse(
                project.provider {
                  { "${it}.md" }
                },
              ) ?: project.provider {
                { "${it}.md" }
              }
            },
            size = changelogExtensionProvider.flatMap { it.size },
            tagPattern = rawTagPattern,
            buildVariant = buildVariant,
            tagTaskProvider = getLastTagTaskProvider,
            annotatedTagMessageStrategyProvider = changelogExtensionProvider.flatMap {
              // Each message strategy falls back to a fixed default object when the config leaves
              // it unset.
              it.annotatedTagMessageStrategy.orElse(DecoratedAnnotatedTagMessageStrategy)
            },
            changelogMessageStrategyProvider = changelogExtensionProvider.flatMap {
              it.changelogMessageStrategy.orElse(KeyAwareChangelogMessageStrategy)
            },
            emptyChangelogMessageStrategyProvider = changelogExtensionProvider.flatMap {
              it.emptyChangelogMessageStrategy.orElse(NoChangesChangelogMessageStrategy)
            },
            notGeneratedChangelogMessageStrategyProvider = changelogExtensionProvider.flatMap {
              it.notGeneratedChangelogMessageStrategy.orElse(NoChangesNotGeneratedChangelogMessageStrategy)
            },
            changelogConfig = changelogExtensionProvider,
          ),
        )

        // Joins the computed name with the renamed directory. For example, "app-release.apk"
        // resolves to `<renamedApkDir>/app-release.apk`. The result depends on both the compute
        // task and the rename task.
        val apkFileProvider = apkOutputFileName
          .zip(
            renameApkTaskProvider
              .flatMap { it.renamedApkDirProvider },
          ) { outputFileName, outputDir ->
            outputDir.file(outputFileName)
          }

        // The bundle artifact is passed on unchanged; only the APK is transformed.
        val bundleFileProvider = variant.artifacts
          .get(SingleArtifact.BUNDLE)

        // Finds every extension registered on the project whose public type implements
        // `BuildPublishConfigurableExtension`. This runs inside `onVariants`, so each such
        // extension is configured once per matched variant.
        val buildPublishConfigurableExtensions = project.extensions
          .extensionsSchema
          .filter { schema ->
            BuildPublishConfigurableExtension::class.java.isAssignableFrom(schema.publicType.concreteClass)
          }
          .map { schema ->
            project.extensions.getByName(schema.name) as BuildPublishConfigurableExtension
          }

        buildPublishConfigurableExtensions.forEach { buildPublishConfigurableExtension ->

          logger.info(configureExtensionMessage(buildPublishConfigurableExtension.toString(), variant.name))

          // Every input is a provider, so extensions receive lazy values that carry the
          // dependencies on the compute, rename and changelog tasks.
          buildPublishConfigurableExtension.configure(
            project = project,
            input = ExtensionInput(
              changelog = ExtensionInput.Changelog(
                commitHistory = changelogExtensionProvider.flatMap { changelogExtension ->
                  changelogExtension.commitHistoryProvider?.orElse(
                    project.provider {
                      { null }
                    },
                  ) ?: project.provider {
                    { null }
                  }
                },
                content = changelogExtensionProvider.flatMap { changelogExtension ->
                  changelogExtension.changelogContentProvider?.orElse(
                    project.provider {
                      { null }
                    },
                  ) ?: project.provider {
                    { null }
                  }
                },
                contentFile = changelogExtensionProvider.flatMap { changelogExtension ->
                  changelogExtension.changelogContentFileProvider?.orElse(
                    project.layout.file(
                      project.provider {
                        // `layout.file` over a null provider gives an absent file provider, so
                        // extensions see "no content file" rather than an error.
                        null
                      },
                    ),
                  ) ?: project.layout.file(
                    project.provider {
                      null
                    },
                  )
                },
                file = generateChangelogTaskProvider,
              ),
              output = ExtensionInput.Output(
                versionCode = computeVersionCodeTaskProvider.flatMap { it.versionCode },
                versionName = computeVersionNameTaskProvider.flatMap { it.versionName },
                buildSnapshot = getLastTagTaskProvider,
                apkFile = apkFileProvider,
                bundleFile = bundleFileProvider,
              ),
              buildVariant = buildVariant,
            ),
            variant = variant,
          )
        }

        // Writing the computed values into the variant output makes any build step that reads the
        // version run the compute tasks first.
        variantOutputBuilder.versionCode.set(
          computeVersionCodeTaskProvider.flatMap { it.versionCode },
        )
        // The version name is set the same way, from the version name task.
        variantOutputBuilder.versionName.set(
          computeVersionNameTaskProvider.flatMap { it.versionName },
        )
      }
    }
  }

  private companion object {
    /**
     * Build scripts configure the plugin under this name.
     */
    const val BUILD_PUBLISH_FOUNDATION_EXTENSION_NAME = "buildPublishFoundation"
  }
}
