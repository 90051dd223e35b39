package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.CLibrary;
import dev.hydraulic.types.machines.LinuxMachine;

import hydraulic.conveyor.tasks.linux.DebianPackageTask$DI;
import hydraulic.conveyor.tasks.linux.DebianServerPackageTask$DI;
import hydraulic.conveyor.tasks.linux.DeploymentTask$DI;
import hydraulic.conveyor.tasks.linux.LinuxAppTask$DI;
import hydraulic.conveyor.tasks.linux.LinuxConfigAccess$DI;
import hydraulic.conveyor.tasks.linux.LinuxPackageContentsTask$DI;
import hydraulic.conveyor.tasks.linux.LinuxPackageRootInputsTask$DI;
import hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask$DI;

/** Generated Code */
@io.avaje.inject.spi.Generated("io.avaje.inject.generator")
@io.avaje.inject.InjectModule(
  requires = {
    hydraulic.conveyor.app.MachineScope.class,
    dev.hydraulic.types.machines.CLibrary.class,
    dev.hydraulic.types.machines.LinuxMachine.class,
    hydraulic.conveyor.app.LinuxOsScope.class
  },
  customScopeType = "hydraulic.conveyor.app.LinuxMachineScope"
)
public final class LinuxMachineModule implements io.avaje.inject.spi.Module.Custom {
  private io.avaje.inject.spi.Builder builder;
  private CLibrary clibrary;
  private LinuxMachine linuxMachine;
  private final Class<?>[] requires = {hydraulic.conveyor.app.MachineScope.class, dev.hydraulic.types.machines.CLibrary.class, dev.hydraulic.types.machines.LinuxMachine.class, hydraulic.conveyor.app.LinuxOsScope.class};
  private final Class<?>[] autoProvides = {hydraulic.conveyor.linux.LinuxPackageContentsBuilder.ConfigAccess.class, hydraulic.conveyor.tasks.CanRequireSigningKey.class, hydraulic.factory.tasks.BuildTask.class, hydraulic.factory.tasks.cached.SummarizablePathTask.class};

  public LinuxMachineModule(CLibrary clibrary, LinuxMachine linuxMachine) {
    this.clibrary = clibrary;
    this.linuxMachine = linuxMachine;
  }

  public Class<?>[] requires() {
    return requires;
  }

  public Class<?>[] autoProvides() {
    return autoProvides;
  }

  @Override
  public Class<?>[] classes() {
    return new Class[] {hydraulic.conveyor.tasks.LinuxTarballTask.class, hydraulic.conveyor.tasks.linux.DebianPackageTask.class, hydraulic.conveyor.tasks.linux.DebianServerPackageTask.class, hydraulic.conveyor.tasks.linux.DeploymentTask.class, hydraulic.conveyor.tasks.linux.LinuxAppTask.class, hydraulic.conveyor.tasks.linux.LinuxConfigAccess.class, hydraulic.conveyor.tasks.linux.LinuxPackageContentsTask.class, hydraulic.conveyor.tasks.linux.LinuxPackageRootInputsTask.class, hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask.class};
  }

  public void build(io.avaje.inject.spi.Builder builder) {
    builder.withBean(CLibrary.class, clibrary);
    builder.withBean(LinuxMachine.class, linuxMachine);
    this.builder = builder;
    build_linux_LinuxPackageRootInputsTask();
    build_linux_LinuxAppTask();
    build_linux_LinuxConfigAccess_linux();
    build_linux_LinuxTarballContentsTask();
    build_linux_DebianPackageTask();
    build_linux_DebianServerPackageTask();
    build_linux_DeploymentTask();
    build_linux_LinuxPackageContentsTask();
    build_tasks_LinuxTarballTask();
  }

  @io.avaje.inject.spi.DependencyMeta(
    type="hydraulic.conveyor.tasks.linux.LinuxPackageRootInputsTask",
    provides={"hydraulic.conveyor.tasks.ConveyorLayoutTreeTask", "hydraulic.factory.config.AbstractLayoutTreeTask", "hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn={"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.LinuxConfig", "dev.hydraulic.types.machines.LinuxMachine"},
    autoProvides="hydraulic.factory.tasks.cached.SummarizablePathTask"
  )
  private void build_linux_LinuxPackageRootInputsTask() {
    LinuxPackageRootInputsTask$DI.build(builder);
  }

  @io.avaje.inject.spi.DependencyMeta(
    type="hydraulic.conveyor.tasks.linux.LinuxAppTask",
    provides={"hydraulic.conveyor.tasks.ExecutableProgramDirectoryTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn={"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.AppConfig", "dev.hydraulic.types.machines.LinuxMachine", "hydraulic.conveyor.tasks.BaseConfiguredInputsTask", "hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper", "hydraulic.conveyor.tasks.electron.ElectronTask"},
    autoProvides="hydraulic.factory.tasks.BuildTaskWithResult<T>"
  )
  private void build_linux_LinuxAppTask() {
    LinuxAppTask$DI.build(builder);
  }

  @io.avaje.inject.spi.DependencyMeta(
    type="hydraulic.conveyor.tasks.linux.LinuxConfigAccess",
    name="linux",
    provides={"hydraulic.conveyor.linux.LinuxPackageContentsBuilder.ConfigAccess"},
    dependsOn={"hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.config.views.LinuxConfig", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.linux.LinuxKeys"},
    autoProvides="hydraulic.conveyor.linux.LinuxPackageContentsBuilder.ConfigAccess"
  )
  private void build_linux_LinuxConfigAccess_linux() {
    LinuxConfigAccess$DI.build(builder);
  }

  @io.avaje.inject.spi.DependencyMeta(
    type="hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask",
    provides={"hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn={"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.config.views.LinuxConfig", "hydraulic.conveyor.tasks.linux.LinuxAppTask", "hydraulic.conveyor.tasks.BaseConfiguredInputsTask", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.linux.LinuxKeys", "hydraulic.conveyor.tasks.RenderedIconsTask"},
    autoProvides="hydraulic.factory.tasks.cached.SummarizablePathTask"
  )
  private void build_linux_LinuxTarballContentsTask() {
    LinuxTarballContentsTask$DI.build(builder);
  }

  @io.avaje.inject.spi.DependencyMeta(
    type="hydraulic.conveyor.tasks.linux.DebianPackageTask",
    provides={"hydraulic.conveyor.tasks.linux.AbstractDebianPackageTask", "hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.conveyor.tasks.CanRequireSigningKey", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn={"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.tasks.linux.LinuxAppTask", "dev.hydraulic.types.machines.LinuxMachine", "hydraulic.conveyor.linux.LinuxPackageContentsBuilder.ConfigAccess", "hydraulic.conveyor.tasks.linux.LinuxReleaseConfigAccess", "hydraulic.conveyor.tasks.RemoteSiteCheckTask", "hydraulic.conveyor.tasks.RenderedIconsTask", "hydraulic.conveyor.tasks.linux.LinuxPackageRootInputsTask"},
    autoProvides="hydraulic.conveyor.tasks.CanRequireSigningKey"
  )
  private void build_linux_DebianPackageTask() {
    DebianPackageTask$DI.build(builder);
  }

  @io.avaje.inject.spi.DependencyMeta(
    type="hydraulic.conveyor.tasks.linux.DebianServerPackageTask",
    provides={"hydraulic.conveyor.tasks.linux.AbstractDebianPackageTask", "hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn={"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.tasks.linux.LinuxAppTask", "dev.hydraulic.types.machines.LinuxMachine", "hydraulic.conveyor.linux.LinuxPackageContentsBuilder.ConfigAccess", "hydraulic.conveyor.tasks.linux.LinuxReleaseConfigAccess", "hydraulic.conveyor.tasks.linux.LinuxPackageRootInputsTask"},
    autoProvides="hydraulic.factory.tasks.cached.SummarizablePathTask"
  )
  private void build_linux_DebianServerPackageTask() {
    DebianServerPackageTask$DI.build(builder);
  }

  @io.avaje.inject.spi.DependencyMeta(
    type="hydraulic.conveyor.tasks.linux.DeploymentTask",
    provides={"hydraulic.factory.tasks.BuildTask"},
    dependsOn={"hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.linux.DebianServerPackageTask"},
    autoProvides="hydraulic.factory.tasks.BuildTask"
  )
  private void build_linux_DeploymentTask() {
    DeploymentTask$DI.build(builder);
  }

  @io.avaje.inject.spi.DependencyMeta(
    type="hydraulic.conveyor.tasks.linux.LinuxPackageContentsTask",
    provides={"hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn={"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.config.views.LinuxConfig", "hydraulic.conveyor.tasks.linux.LinuxAppTask", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.linux.LinuxKeys", "hydraulic.conveyor.tasks.RenderedIconsTask", "hydraulic.conveyor.tasks.linux.LinuxPackageRootInputsTask"},
    autoProvides="hydraulic.factory.tasks.cached.SummarizablePathTask"
  )
  private void build_linux_LinuxPackageContentsTask() {
    LinuxPackageContentsTask$DI.build(builder);
  }

  @io.avaje.inject.spi.DependencyMeta(
    type="hydraulic.conveyor.tasks.LinuxTarballTask",
    provides={"hydraulic.factory.tasks.std.ArchiveTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn={"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask", "dev.hydraulic.types.machines.Machine"},
    autoProvides="hydraulic.factory.tasks.BuildTaskWithResult<T>"
  )
  private void build_tasks_LinuxTarballTask() {
    LinuxTarballTask$DI.build(builder);
  }

}
