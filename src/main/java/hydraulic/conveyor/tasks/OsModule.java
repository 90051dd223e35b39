package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.OperatingSystem;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

/**
 * {@link InjectModule} for {@link OsScope}.
 */
@Generated("io.avaje.inject.generator")
@InjectModule(
  requires = {
    hydraulic.conveyor.app.BaseScope.class,
    dev.hydraulic.types.machines.OperatingSystem.class,
  },
  customScopeType = "hydraulic.conveyor.app.OsScope")
public final class OsModule implements io.avaje.inject.spi.Module.Custom {
  private Builder builder;

  private OperatingSystem operatingSystem;

  public OsModule(OperatingSystem operatingSystem) {
    this.operatingSystem = operatingSystem;
  }

  private final Class<?>[] requires = {
    hydraulic.conveyor.app.BaseScope.class,
    dev.hydraulic.types.machines.OperatingSystem.class,
  };

  @Override
  public Class<?>[] requires() {
    return requires;
  }

  private final Class<?>[] autoProvides = {
    hydraulic.factory.tasks.cached.SummarizablePathTask.class,
  };

  @Override
  public Class<?>[] autoProvides() {
    return autoProvides;
  }

  @Override
  public Class<?>[] classes() {
    return new Class[] {
      hydraulic.conveyor.tasks.RenderedIconsTask.class,
    };
  }

  @Override
  public void build(Builder builder) {
    builder.withBean(dev.hydraulic.types.machines.OperatingSystem.class, operatingSystem);
    this.builder = builder;

    build_tasks_RenderedIconsTask();
  }

  /** DI Provider for hydraulic.conveyor.tasks.RenderedIconsTask. */
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.RenderedIconsTask",
      provides = {"hydraulic.conveyor.tasks.AbstractRenderedIconsTask", "hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "dev.progress4j.api.ProgressReport.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "dev.hydraulic.types.machines.OperatingSystem", "hydraulic.conveyor.config.views.AppConfig"},
      autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask")
  private void build_tasks_RenderedIconsTask() {
    hydraulic.conveyor.tasks.RenderedIconsTask$DI.build(builder);
  }
}
