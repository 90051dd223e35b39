package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.CPUArchitecture;
import dev.hydraulic.types.machines.Machine;
import dev.hydraulic.types.machines.OperatingSystem;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

/**
 * {@link InjectModule} for {@link MachineScope}.
 */
@Generated("io.avaje.inject.generator")
@InjectModule(
  requires = {
    hydraulic.conveyor.app.BaseScope.class,
    dev.hydraulic.types.machines.Machine.class,
    dev.hydraulic.types.machines.OperatingSystem.class,
    dev.hydraulic.types.machines.CPUArchitecture.class,
  },
  customScopeType = "hydraulic.conveyor.app.MachineScope")
public final class MachineModule implements io.avaje.inject.spi.Module.Custom {
  private Builder builder;

  private Machine machine;
  private OperatingSystem operatingSystem;
  private CPUArchitecture cpuarchitecture;

  public MachineModule(Machine machine, OperatingSystem operatingSystem,
      CPUArchitecture cpuarchitecture) {
    this.machine = machine;
    this.operatingSystem = operatingSystem;
    this.cpuarchitecture = cpuarchitecture;
  }

  private final Class<?>[] requires = {
    hydraulic.conveyor.app.BaseScope.class,
    dev.hydraulic.types.machines.Machine.class,
    dev.hydraulic.types.machines.OperatingSystem.class,
    dev.hydraulic.types.machines.CPUArchitecture.class,
  };

  @Override
  public Class<?>[] requires() {
    return requires;
  }

  private final Class<?>[] autoProvides = {
    hydraulic.conveyor.tasks.AppTypeHelper.class,
    hydraulic.conveyor.tasks.CanRequireSigningKey.class,
    hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper.class,
    hydraulic.factory.tasks.cached.SummarizablePathTask.class,
  };

  @Override
  public Class<?>[] autoProvides() {
    return autoProvides;
  }

  @Override
  public Class<?>[] classes() {
    return new Class[] {
      hydraulic.conveyor.tasks.AppTypeHelper.class,
      hydraulic.conveyor.tasks.BaseConfiguredInputsTask.class,
      hydraulic.conveyor.tasks.PackageTask.class,
      hydraulic.conveyor.tasks.electron.ElectronTask.class,
      hydraulic.conveyor.tasks.jvm.DevJDKTask.class,
      hydraulic.conveyor.tasks.jvm.JDKInputsTask.class,
      hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper.class,
      hydraulic.conveyor.tasks.jvm.JVMTask.class,
      hydraulic.conveyor.tasks.jvm.LinkerJDKTask.class,
      hydraulic.conveyor.tasks.jvm.ProcessedJarsTask.class,
      hydraulic.conveyor.tasks.mac.SigningInfoPlistTask.class,
    };
  }

  @Override
  public void build(Builder builder) {
    builder.withBean(dev.hydraulic.types.machines.Machine.class, machine);
    builder.withBean(dev.hydraulic.types.machines.OperatingSystem.class, operatingSystem);
    builder.withBean(dev.hydraulic.types.machines.CPUArchitecture.class, cpuarchitecture);
    this.builder = builder;

    build_jvm_JDKInputsTask();
    build_tasks_BaseConfiguredInputsTask();
    build_electron_ElectronTask();
    build_tasks_PackageTask();
    build_tasks_AppTypeHelper();
    build_jvm_LinkerJDKTask();
    build_mac_SigningInfoPlistTask();
    build_jvm_ProcessedJarsTask();
    build_jvm_JVMTask();
    build_jvm_DevJDKTask();
    build_jvm_JVMAppTaskHelper();
  }

  /** DI Provider for hydraulic.conveyor.tasks.jvm.JDKInputsTask. */
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.jvm.JDKInputsTask",
      provides = {"hydraulic.conveyor.tasks.ConveyorLayoutTreeTask", "hydraulic.factory.config.AbstractLayoutTreeTask", "hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.config.views.AppConfig"},
      autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask")
  private void build_jvm_JDKInputsTask() {
    hydraulic.conveyor.tasks.jvm.JDKInputsTask$DI.build(builder);
  }

  /** DI Provider for hydraulic.conveyor.tasks.BaseConfiguredInputsTask. */
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.BaseConfiguredInputsTask",
      provides = {"hydraulic.conveyor.tasks.ConveyorLayoutTreeTask", "hydraulic.factory.config.AbstractLayoutTreeTask", "hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.AppConfig", "dev.hydraulic.types.machines.Machine"},
      autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask")
  private void build_tasks_BaseConfiguredInputsTask() {
    hydraulic.conveyor.tasks.BaseConfiguredInputsTask$DI.build(builder);
  }

  /** DI Provider for hydraulic.conveyor.tasks.electron.ElectronTask. */
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.electron.ElectronTask",
      provides = {"hydraulic.conveyor.tasks.ConveyorLayoutTreeTask", "hydraulic.factory.config.AbstractLayoutTreeTask", "hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.BaseConfiguredInputsTask"},
      autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask")
  private void build_electron_ElectronTask() {
    hydraulic.conveyor.tasks.electron.ElectronTask$DI.build(builder);
  }

  /** DI Provider for hydraulic.conveyor.tasks.PackageTask. */
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.PackageTask",
      provides = {"hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable"},
      dependsOn = {"dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.app.ConveyorBuildContext"},
      autoProvides = "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>")
  private void build_tasks_PackageTask() {
    hydraulic.conveyor.tasks.PackageTask$DI.build(builder);
  }

  /** DI Provider for hydraulic.conveyor.tasks.AppTypeHelper. */
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.AppTypeHelper",
      dependsOn = {"hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.jvm.JDKInputsTask"},
      autoProvides = "hydraulic.conveyor.tasks.AppTypeHelper")
  private void build_tasks_AppTypeHelper() {
    hydraulic.conveyor.tasks.AppTypeHelper$DI.build(builder);
  }

  /** DI Provider for hydraulic.conveyor.tasks.jvm.LinkerJDKTask. */
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.jvm.LinkerJDKTask",
      provides = {"hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.tasks.jvm.JDKInputsTask"},
      autoProvides = "hydraulic.factory.tasks.BuildTaskWithResult<T>")
  private void build_jvm_LinkerJDKTask() {
    hydraulic.conveyor.tasks.jvm.LinkerJDKTask$DI.build(builder);
  }

  /** DI Provider for hydraulic.conveyor.tasks.mac.SigningInfoPlistTask. */
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.mac.SigningInfoPlistTask",
      provides = {"hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.AppTypeHelper", "hydraulic.conveyor.tasks.BaseConfiguredInputsTask", "dev.hydraulic.types.machines.CPUArchitecture"},
      autoProvides = "hydraulic.factory.tasks.BuildTaskWithResult<T>")
  private void build_mac_SigningInfoPlistTask() {
    hydraulic.conveyor.tasks.mac.SigningInfoPlistTask$DI.build(builder);
  }

  /** DI Provider for hydraulic.conveyor.tasks.jvm.ProcessedJarsTask. */
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask",
      provides = {"hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.conveyor.tasks.CanRequireSigningKey", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.tasks.BaseConfiguredInputsTask", "hydraulic.conveyor.tasks.jvm.JDKInputsTask", "hydraulic.conveyor.tasks.jvm.LinkerJDKTask", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.mac.MacKeys", "hydraulic.conveyor.tasks.mac.SigningInfoPlistTask", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.win.signing.WindowsSignerFactory", "hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask"},
      autoProvides = "hydraulic.conveyor.tasks.CanRequireSigningKey")
  private void build_jvm_ProcessedJarsTask() {
    hydraulic.conveyor.tasks.jvm.ProcessedJarsTask$DI.build(builder);
  }

  /** DI Provider for hydraulic.conveyor.tasks.jvm.JVMTask. */
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.jvm.JVMTask",
      provides = {"hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.jvm.LinkerJDKTask", "hydraulic.conveyor.tasks.jvm.JDKInputsTask", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask"},
      autoProvides = "hydraulic.factory.tasks.BuildTaskWithResult<T>")
  private void build_jvm_JVMTask() {
    hydraulic.conveyor.tasks.jvm.JVMTask$DI.build(builder);
  }

  /** DI Provider for hydraulic.conveyor.tasks.jvm.DevJDKTask. */
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.jvm.DevJDKTask",
      provides = {"hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.jvm.LinkerJDKTask", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask", "hydraulic.conveyor.tasks.jvm.JDKInputsTask"},
      autoProvides = "hydraulic.factory.tasks.BuildTaskWithResult<T>")
  private void build_jvm_DevJDKTask() {
    hydraulic.conveyor.tasks.jvm.DevJDKTask$DI.build(builder);
  }

  /** DI Provider for hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper. */
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper",
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.BaseConfiguredInputsTask", "hydraulic.conveyor.tasks.jvm.JVMTask", "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask", "hydraulic.conveyor.tasks.jvm.JDKInputsTask"},
      autoProvides = "hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper")
  private void build_jvm_JVMAppTaskHelper() {
    hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper$DI.build(builder);
  }
}
