package hydraulic.conveyor;

import hydraulic.conveyor.app.OsScope;
import hydraulic.conveyor.config.views.LinuxConfig;
import hydraulic.conveyor.linux.LinuxKeys;
import hydraulic.conveyor.linux.LinuxKeys$DI;
import hydraulic.conveyor.tasks.linux.AptRepositoryTask;
import hydraulic.conveyor.tasks.linux.AptRepositoryTask$DI;
import hydraulic.conveyor.tasks.linux.OldSiteAptRepositoryTask;
import hydraulic.conveyor.tasks.linux.OldSiteAptRepositoryTask$DI;
import hydraulic.factory.tasks.cached.SummarizablePathTask;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@InjectModule(requires = {OsScope.class, LinuxConfig.class}, customScopeType = "hydraulic.conveyor.app.LinuxOsScope")
@Generated("io.avaje.inject.generator")
public final class LinuxOsModule implements io.avaje.inject.spi.Module.Custom {

  private Builder builder;
  private LinuxConfig linuxConfig;

  private final Class<?>[] requires = new Class<?>[]{OsScope.class, LinuxConfig.class};
  private final Class<?>[] autoProvides = new Class<?>[]{LinuxKeys.class, SummarizablePathTask.class};

  public LinuxOsModule(LinuxConfig linuxConfig) {
    this.linuxConfig = linuxConfig;
  }

  @Override
  public Class<?>[] requires() {
    return requires;
  }

  @Override
  public Class<?>[] autoProvides() {
    return autoProvides;
  }

  @Override
  public Class<?>[] classes() {
    return new Class<?>[] {LinuxKeys.class, AptRepositoryTask.class, OldSiteAptRepositoryTask.class};
  }

  @Override
  public void build(Builder builder) {
    builder.withBean(LinuxConfig.class, linuxConfig);
    this.builder = builder;
    build_linux_LinuxKeys();
    build_linux_AptRepositoryTask();
    build_linux_OldSiteAptRepositoryTask();
  }


  @DependencyMeta(
      type = "hydraulic.conveyor.linux.LinuxKeys",
      dependsOn = {"hydraulic.conveyor.config.views.AppConfig","hydraulic.conveyor.config.views.LinuxConfig"},
      autoProvides = {"hydraulic.conveyor.linux.LinuxKeys"}
  )
  private void build_linux_LinuxKeys() {
    LinuxKeys$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.linux.AptRepositoryTask",
      provides = {"hydraulic.conveyor.tasks.linux.AbstractAptRepositoryTask","hydraulic.factory.tasks.cached.CachedTreeTask","hydraulic.factory.tasks.cached.CachedBuildTask","hydraulic.factory.tasks.cached.SummarizablePathTask","hydraulic.factory.builds.Summarizable","hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>","hydraulic.factory.tasks.BuildTask","hydraulic.factory.builds.Summarizable","hydraulic.factory.tasks.BuildTaskWithResult<T>","hydraulic.factory.tasks.BuildTask","hydraulic.factory.builds.Summarizable","hydraulic.factory.builds.Summarizable","dev.progress4j.api.ProgressReport.Trackable","hydraulic.factory.tasks.Gettable","hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext","hydraulic.conveyor.linux.LinuxKeys","hydraulic.conveyor.config.views.AppConfig","hydraulic.conveyor.tasks.linux.LinuxReleaseConfigAccess","hydraulic.conveyor.tasks.RemoteSiteCheckTask"},
      autoProvides = {"hydraulic.factory.tasks.cached.SummarizablePathTask"}
  )
  private void build_linux_AptRepositoryTask() {
    AptRepositoryTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.linux.OldSiteAptRepositoryTask",
      provides = {"hydraulic.conveyor.tasks.linux.AbstractAptRepositoryTask","hydraulic.factory.tasks.cached.CachedTreeTask","hydraulic.factory.tasks.cached.CachedBuildTask","hydraulic.factory.tasks.cached.SummarizablePathTask","hydraulic.factory.builds.Summarizable","hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>","hydraulic.factory.tasks.BuildTask","hydraulic.factory.builds.Summarizable","hydraulic.factory.tasks.BuildTaskWithResult<T>","hydraulic.factory.tasks.BuildTask","hydraulic.factory.builds.Summarizable","hydraulic.factory.builds.Summarizable","dev.progress4j.api.ProgressReport.Trackable","hydraulic.factory.tasks.Gettable","hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext","hydraulic.conveyor.linux.LinuxKeys","hydraulic.conveyor.config.views.AppConfig","hydraulic.conveyor.tasks.linux.LinuxReleaseConfigAccess","hydraulic.conveyor.tasks.RemoteSiteCheckTask"},
      autoProvides = {"hydraulic.factory.tasks.cached.SummarizablePathTask"}
  )
  private void build_linux_OldSiteAptRepositoryTask() {
    OldSiteAptRepositoryTask$DI.build(builder);
  }
}
