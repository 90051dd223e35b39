package hydraulic.conveyor.tasks;

import hydraulic.conveyor.app.MachineScope;
import hydraulic.conveyor.app.WindowsOsScope;
import hydraulic.conveyor.tasks.win.AppInstallerTask;
import hydraulic.conveyor.tasks.win.MsStoreReleaseTask;
import hydraulic.conveyor.tasks.win.WindowsAppTask;
import hydraulic.conveyor.tasks.win.WindowsMSIXTask;
import hydraulic.conveyor.tasks.win.WindowsPackageExtrasTask;
import hydraulic.conveyor.tasks.win.WindowsSiteCheckTask;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.SummarizablePathTask;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
@InjectModule(
  requires = {MachineScope.class, WindowsOsScope.class},
  customScopeType = "hydraulic.conveyor.app.WindowsMachineScope")
public final class WindowsMachineModule implements io.avaje.inject.spi.Module.Custom {
  private Builder builder;
  private final Class<?>[] requires = {
    MachineScope.class,
    WindowsOsScope.class};
  private final Class<?>[] autoProvides = {
    CanRequireSigningKey.class,
    MetadataPropertiesFileContributor.class,
    BuildTask.class,
    Gettable.class,
    SummarizablePathTask.class};

  @Override
  public Class<?>[] requires() {
    return this.requires;
  }

  @Override
  public Class<?>[] autoProvides() {
    return this.autoProvides;
  }

  @Override
  public Class<?>[] classes() {
    return new Class[] {
      WindowsZipTask.class,
      AppInstallerTask.class,
      MsStoreReleaseTask.class,
      WindowsAppTask.class,
      WindowsMSIXTask.class,
      WindowsPackageExtrasTask.class,
      WindowsSiteCheckTask.class};
  }

  @Override
  public void build(Builder builder) {
    this.builder = builder;
    build_win_WindowsPackageExtrasTask();
    build_win_WindowsAppTask();
    build_win_WindowsMSIXTask();
    build_win_WindowsSiteCheckTask();
    build_tasks_WindowsZipTask();
    build_win_MsStoreReleaseTask();
    build_win_AppInstallerTask();
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.win.WindowsPackageExtrasTask",
    provides = {
          "hydraulic.conveyor.tasks.ConveyorLayoutTreeTask", 
          "hydraulic.factory.config.AbstractLayoutTreeTask", 
          "hydraulic.factory.tasks.cached.CachedTreeTask", 
          "hydraulic.factory.tasks.cached.CachedBuildTask", 
          "hydraulic.factory.tasks.cached.SummarizablePathTask", 
          "hydraulic.factory.builds.Summarizable", 
          "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", 
          "hydraulic.factory.tasks.BuildTask", 
          "hydraulic.factory.builds.Summarizable", 
          "hydraulic.factory.tasks.BuildTaskWithResult<T>", 
          "hydraulic.factory.tasks.BuildTask", 
          "hydraulic.factory.builds.Summarizable", 
          "hydraulic.factory.builds.Summarizable", 
          "dev.progress4j.api.ProgressReport.Trackable", 
          "hydraulic.factory.tasks.Gettable", 
          "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn = {
          "hydraulic.conveyor.app.ConveyorBuildContext", 
          "hydraulic.conveyor.config.views.WindowsConfig", 
          "dev.hydraulic.types.machines.CPUArchitecture"},
    autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask")
  private void build_win_WindowsPackageExtrasTask() {
    hydraulic.conveyor.tasks.win.WindowsPackageExtrasTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.win.WindowsAppTask",
    provides = {
          "hydraulic.factory.tasks.cached.CachedBuildTask", 
          "hydraulic.factory.tasks.Gettable", 
          "hydraulic.conveyor.tasks.CanRequireSigningKey", 
          "hydraulic.factory.tasks.BuildTask", 
          "hydraulic.factory.tasks.BuildTaskWithResult<T>", 
          "hydraulic.factory.tasks.BuildTask", 
          "hydraulic.factory.builds.Summarizable", 
          "hydraulic.factory.builds.Summarizable", 
          "dev.progress4j.api.ProgressReport.Trackable", 
          "hydraulic.factory.tasks.Gettable", 
          "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn = {
          "hydraulic.conveyor.app.ConveyorBuildContext", 
          "dev.hydraulic.types.machines.Machine", 
          "hydraulic.conveyor.config.views.AppConfig", 
          "hydraulic.conveyor.tasks.win.WindowsIconTask", 
          "hydraulic.conveyor.config.views.WindowsConfig", 
          "hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper", 
          "hydraulic.conveyor.tasks.BaseConfiguredInputsTask", 
          "hydraulic.conveyor.tasks.win.WindowsPackageExtrasTask", 
          "hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask", 
          "hydraulic.conveyor.win.signing.WindowsSignerFactory", 
          "hydraulic.conveyor.tasks.electron.ElectronTask", 
          "hydraulic.conveyor.win.MSIXPackageIdentity", 
          "hydraulic.conveyor.tasks.win.AppUserModelIdTask"},
    autoProvides = "hydraulic.factory.tasks.Gettable")
  private void build_win_WindowsAppTask() {
    hydraulic.conveyor.tasks.win.WindowsAppTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.win.WindowsMSIXTask",
    provides = {
          "hydraulic.factory.tasks.cached.CachedTreeTask", 
          "hydraulic.factory.tasks.cached.CachedBuildTask", 
          "hydraulic.conveyor.tasks.CanRequireSigningKey", 
          "hydraulic.factory.tasks.BuildTask", 
          "hydraulic.conveyor.tasks.MetadataPropertiesFileContributor", 
          "hydraulic.factory.tasks.BuildTask", 
          "hydraulic.factory.tasks.cached.SummarizablePathTask", 
          "hydraulic.factory.builds.Summarizable", 
          "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", 
          "hydraulic.factory.tasks.BuildTask", 
          "hydraulic.factory.builds.Summarizable", 
          "hydraulic.factory.tasks.BuildTaskWithResult<T>", 
          "hydraulic.factory.tasks.BuildTask", 
          "hydraulic.factory.builds.Summarizable", 
          "hydraulic.factory.builds.Summarizable", 
          "dev.progress4j.api.ProgressReport.Trackable", 
          "hydraulic.factory.tasks.Gettable", 
          "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn = {
          "hydraulic.conveyor.app.ConveyorBuildContext", 
          "hydraulic.conveyor.config.views.AppConfig", 
          "hydraulic.conveyor.config.views.WindowsConfig", 
          "hydraulic.conveyor.tasks.win.WindowsAppTask", 
          "hydraulic.conveyor.tasks.win.WindowsIconTask", 
          "dev.hydraulic.types.machines.CPUArchitecture", 
          "hydraulic.conveyor.win.signing.WindowsKeys", 
          "hydraulic.conveyor.win.MSIXPackageIdentity", 
          "hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask", 
          "hydraulic.conveyor.win.signing.WindowsSignerFactory", 
          "hydraulic.conveyor.tasks.win.WindowsMetadataTask", 
          "hydraulic.conveyor.tasks.win.WindowsUpdateCheckEXETask"},
    autoProvides = "hydraulic.conveyor.tasks.CanRequireSigningKey")
  private void build_win_WindowsMSIXTask() {
    hydraulic.conveyor.tasks.win.WindowsMSIXTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.win.WindowsSiteCheckTask",
    provides = {
          "hydraulic.factory.tasks.BuildTask", 
          "hydraulic.factory.builds.Summarizable"},
    dependsOn = {
          "hydraulic.conveyor.config.views.AppConfig", 
          "hydraulic.conveyor.win.MSIXPackageIdentity", 
          "hydraulic.conveyor.tasks.win.WindowsMSIXTask", 
          "hydraulic.conveyor.tasks.win.WindowsMetadataTask", 
          "hydraulic.conveyor.tasks.DownloadMetadataTask", 
          "dev.hydraulic.types.machines.CPUArchitecture"},
    autoProvides = "hydraulic.factory.tasks.BuildTask")
  private void build_win_WindowsSiteCheckTask() {
    hydraulic.conveyor.tasks.win.WindowsSiteCheckTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.WindowsZipTask",
    provides = {
          "hydraulic.factory.tasks.std.ArchiveTask", 
          "hydraulic.factory.tasks.cached.CachedBuildTask", 
          "hydraulic.factory.tasks.BuildTaskWithResult<T>", 
          "hydraulic.factory.tasks.BuildTask", 
          "hydraulic.factory.builds.Summarizable", 
          "hydraulic.factory.builds.Summarizable", 
          "dev.progress4j.api.ProgressReport.Trackable", 
          "hydraulic.factory.tasks.Gettable", 
          "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn = {
          "hydraulic.conveyor.app.ConveyorBuildContext", 
          "hydraulic.conveyor.config.views.AppConfig", 
          "hydraulic.conveyor.tasks.win.WindowsAppTask", 
          "dev.hydraulic.types.machines.Machine"},
    autoProvides = "hydraulic.factory.tasks.BuildTaskWithResult<T>")
  private void build_tasks_WindowsZipTask() {
    hydraulic.conveyor.tasks.WindowsZipTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.win.MsStoreReleaseTask",
    provides = "hydraulic.factory.tasks.BuildTask",
    dependsOn = {
          "hydraulic.conveyor.config.views.WindowsConfig", 
          "hydraulic.conveyor.tasks.win.WindowsMSIXTask", 
          "hydraulic.conveyor.win.MSIXPackageIdentity"},
    autoProvides = "hydraulic.factory.tasks.BuildTask")
  private void build_win_MsStoreReleaseTask() {
    hydraulic.conveyor.tasks.win.MsStoreReleaseTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.win.AppInstallerTask",
    provides = {
          "hydraulic.factory.tasks.cached.CachedTreeTask", 
          "hydraulic.factory.tasks.cached.CachedBuildTask", 
          "hydraulic.conveyor.tasks.MetadataPropertiesFileContributor", 
          "hydraulic.factory.tasks.BuildTask", 
          "hydraulic.factory.tasks.cached.SummarizablePathTask", 
          "hydraulic.factory.builds.Summarizable", 
          "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", 
          "hydraulic.factory.tasks.BuildTask", 
          "hydraulic.factory.builds.Summarizable", 
          "hydraulic.factory.tasks.BuildTaskWithResult<T>", 
          "hydraulic.factory.tasks.BuildTask", 
          "hydraulic.factory.builds.Summarizable", 
          "hydraulic.factory.builds.Summarizable", 
          "dev.progress4j.api.ProgressReport.Trackable", 
          "hydraulic.factory.tasks.Gettable", 
          "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn = {
          "hydraulic.conveyor.app.ConveyorBuildContext", 
          "hydraulic.conveyor.config.views.AppConfig", 
          "hydraulic.conveyor.config.views.WindowsConfig", 
          "hydraulic.conveyor.win.signing.WindowsKeys", 
          "hydraulic.conveyor.tasks.win.WindowsMSIXTask", 
          "hydraulic.conveyor.win.MSIXPackageIdentity"},
    autoProvides = "hydraulic.conveyor.tasks.MetadataPropertiesFileContributor")
  private void build_win_AppInstallerTask() {
    hydraulic.conveyor.tasks.win.AppInstallerTask$DI.build(builder);
  }
}
