package hydraulic.conveyor.tasks;

import hydraulic.conveyor.app.MacOsScope;
import hydraulic.conveyor.app.MachineScope;
import hydraulic.conveyor.tasks.mac.InfoPlistTask$DI;
import hydraulic.conveyor.tasks.mac.MacAppTask$DI;
import hydraulic.conveyor.tasks.mac.MacBundleExtrasTask$DI;
import hydraulic.conveyor.tasks.mac.MacConfigAccess$DI;
import hydraulic.conveyor.tasks.mac.MacUpdatesTask$DI;
import hydraulic.conveyor.tasks.mac.NotarizedMacAppTask$DI;
import hydraulic.conveyor.tasks.mac.OldSiteMacUpdatesTask$DI;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
@InjectModule(
  requires = {MachineScope.class, MacOsScope.class},
  customScopeType = "hydraulic.conveyor.app.MacMachineScope"
)
public final class MacMachineModule implements io.avaje.inject.spi.Module.Custom {

  private Builder builder;

  private final Class<?>[] requires = {hydraulic.conveyor.app.MachineScope.class, hydraulic.conveyor.app.MacOsScope.class};

  private final Class<?>[] autoProvides = {hydraulic.conveyor.tasks.CanRequireSigningKey.class, hydraulic.conveyor.tasks.MacZipTask.class, hydraulic.conveyor.tasks.MetadataPropertiesFileContributor.class, hydraulic.conveyor.tasks.mac.MacConfigAccess.class, hydraulic.factory.tasks.cached.SummarizablePathTask.class};

  public Class<?>[] requires() {
    return requires;
  }

  public Class<?>[] autoProvides() {
    return autoProvides;
  }

  @Override
  public Class<?>[] classes() {
    return new Class<?>[]{
      hydraulic.conveyor.tasks.NotarizedMacZipTask.class,
      hydraulic.conveyor.tasks.UnnotarizedMacZipTask.class,
      hydraulic.conveyor.tasks.mac.InfoPlistTask.class,
      hydraulic.conveyor.tasks.mac.MacAppTask.class,
      hydraulic.conveyor.tasks.mac.MacBundleExtrasTask.class,
      hydraulic.conveyor.tasks.mac.MacConfigAccess.class,
      hydraulic.conveyor.tasks.mac.MacUpdatesTask.class,
      hydraulic.conveyor.tasks.mac.NotarizedMacAppTask.class,
      hydraulic.conveyor.tasks.mac.OldSiteMacUpdatesTask.class
    };
  }

  public void build(Builder builder) {
    this.builder = builder;
    build_mac_MacBundleExtrasTask();
    build_mac_MacConfigAccess();
    build_mac_InfoPlistTask();
    build_mac_MacAppTask();
    build_tasks_UnnotarizedMacZipTask_unnotarized();
    build_mac_NotarizedMacAppTask();
    build_tasks_NotarizedMacZipTask_notarized();
    build_mac_MacUpdatesTask();
    build_mac_OldSiteMacUpdatesTask();
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.mac.MacBundleExtrasTask", provides = {"hydraulic.conveyor.tasks.ConveyorLayoutTreeTask", "hydraulic.factory.config.AbstractLayoutTreeTask", "hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"}, dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.MacConfig", "dev.hydraulic.types.machines.CPUArchitecture"}, autoProvides = {"hydraulic.factory.tasks.cached.SummarizablePathTask"})
  private void build_mac_MacBundleExtrasTask() {
    MacBundleExtrasTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.mac.MacConfigAccess", dependsOn = {"hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.config.views.MacConfig", "hydraulic.conveyor.mac.MacKeys", "dev.hydraulic.types.machines.CPUArchitecture"}, autoProvides = {"hydraulic.conveyor.tasks.mac.MacConfigAccess"})
  private void build_mac_MacConfigAccess() {
    MacConfigAccess$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.mac.InfoPlistTask", provides = {"hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.conveyor.tasks.CanRequireSigningKey", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"}, dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.tasks.mac.MacConfigAccess", "hydraulic.conveyor.mac.MacKeys", "dev.hydraulic.types.machines.CPUArchitecture", "hydraulic.conveyor.tasks.mac.SigningInfoPlistTask"}, autoProvides = {"hydraulic.conveyor.tasks.CanRequireSigningKey"})
  private void build_mac_InfoPlistTask() {
    InfoPlistTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.mac.MacAppTask", provides = {"hydraulic.conveyor.tasks.ExecutableProgramDirectoryTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.conveyor.tasks.CanRequireSigningKey", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"}, dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.mac.AppleIconsTask", "dev.hydraulic.types.machines.CPUArchitecture", "hydraulic.conveyor.tasks.mac.MacBundleExtrasTask", "hydraulic.conveyor.mac.MacKeys", "hydraulic.conveyor.tasks.mac.MacConfigAccess", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper", "hydraulic.conveyor.tasks.BaseConfiguredInputsTask", "hydraulic.conveyor.tasks.mac.InfoPlistTask", "hydraulic.conveyor.tasks.electron.ElectronTask"}, autoProvides = {"hydraulic.conveyor.tasks.CanRequireSigningKey"})
  private void build_mac_MacAppTask() {
    MacAppTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.UnnotarizedMacZipTask", name = "unnotarized", provides = {"hydraulic.factory.tasks.std.ArchiveTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.conveyor.tasks.MacZipTask", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"}, dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.tasks.mac.MacAppTask", "hydraulic.conveyor.config.views.AppConfig", "dev.hydraulic.types.machines.Machine"}, autoProvides = {"hydraulic.conveyor.tasks.MacZipTask"})
  private void build_tasks_UnnotarizedMacZipTask_unnotarized() {
    UnnotarizedMacZipTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.mac.NotarizedMacAppTask", provides = {"hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"}, dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.tasks.UnnotarizedMacZipTask", "hydraulic.conveyor.tasks.mac.MacAppTask", "hydraulic.conveyor.config.views.MacConfig", "hydraulic.conveyor.mac.MacKeys", "hydraulic.conveyor.config.views.AppConfig"}, autoProvides = {"hydraulic.factory.tasks.cached.SummarizablePathTask"})
  private void build_mac_NotarizedMacAppTask() {
    NotarizedMacAppTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.NotarizedMacZipTask", name = "notarized", provides = {"hydraulic.factory.tasks.std.ArchiveTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.conveyor.tasks.MacZipTask", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"}, dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.tasks.mac.NotarizedMacAppTask", "hydraulic.conveyor.config.views.AppConfig", "dev.hydraulic.types.machines.Machine"}, autoProvides = {"hydraulic.conveyor.tasks.MacZipTask"})
  private void build_tasks_NotarizedMacZipTask_notarized() {
    NotarizedMacZipTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.mac.MacUpdatesTask", provides = {"hydraulic.conveyor.tasks.mac.AbstractSparkleAppCastTask", "hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.conveyor.tasks.MetadataPropertiesFileContributor", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"}, dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.mac.MacKeys", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.tasks.DownloadMetadataTask", "hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask", "hydraulic.conveyor.tasks.UnnotarizedMacZipTask", "hydraulic.conveyor.tasks.NotarizedMacZipTask"}, autoProvides = {"hydraulic.conveyor.tasks.MetadataPropertiesFileContributor"})
  private void build_mac_MacUpdatesTask() {
    MacUpdatesTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.mac.OldSiteMacUpdatesTask", provides = {"hydraulic.conveyor.tasks.mac.AbstractSparkleAppCastTask", "hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"}, dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.mac.MacKeys", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.tasks.DownloadMetadataTask", "hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask", "hydraulic.conveyor.tasks.UnnotarizedMacZipTask", "hydraulic.conveyor.tasks.NotarizedMacZipTask"}, autoProvides = {"hydraulic.factory.tasks.cached.SummarizablePathTask"})
  private void build_mac_OldSiteMacUpdatesTask() {
    OldSiteMacUpdatesTask$DI.build(builder);
  }
}
