package hydraulic.conveyor.tasks;

import hydraulic.conveyor.app.BaseScope;
import hydraulic.conveyor.config.views.SiteConfig;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.cached.SummarizablePathTask;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
@InjectModule(
  requires = {BaseScope.class, SiteConfig.class},
  customScopeType = "hydraulic.conveyor.app.SiteScope")
public final class SiteModule implements io.avaje.inject.spi.Module.Custom {
  private Builder builder;
  private SiteConfig siteConfig;
  private final Class<?>[] requires = {
    BaseScope.class,
    SiteConfig.class};
  private final Class<?>[] autoProvides = {
    BuildTask.class,
    SummarizablePathTask.class};

  public SiteModule(SiteConfig siteConfig) {
    this.siteConfig = siteConfig;
  }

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
      CopiedSiteTask.class,
      OldSiteTask.class,
      SiteLogoTask.class,
      SiteTask.class};
  }

  @Override
  public void build(Builder builder) {
    builder.withBean(SiteConfig.class, siteConfig);
    this.builder = builder;
    build_tasks_SiteLogoTask();
    build_tasks_SiteTask();
    build_tasks_OldSiteTask();
    build_tasks_CopiedSiteTask();
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.SiteLogoTask",
    provides = {
          "hydraulic.conveyor.tasks.AbstractRenderedIconsTask", 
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
          "hydraulic.conveyor.config.views.AppConfig"},
    autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask")
  private void build_tasks_SiteLogoTask() {
    hydraulic.conveyor.tasks.SiteLogoTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.SiteTask",
    provides = {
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
          "hydraulic.conveyor.config.views.AppConfig", 
          "hydraulic.conveyor.app.ConveyorBuildContext", 
          "hydraulic.conveyor.tasks.SiteLogoTask"},
    autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask")
  private void build_tasks_SiteTask() {
    hydraulic.conveyor.tasks.SiteTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.OldSiteTask",
    provides = {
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
          "hydraulic.conveyor.config.views.SiteConfig", 
          "hydraulic.conveyor.tasks.SiteTask"},
    autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask")
  private void build_tasks_OldSiteTask() {
    hydraulic.conveyor.tasks.OldSiteTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.CopiedSiteTask",
    provides = "hydraulic.factory.tasks.BuildTask",
    dependsOn = {
          "hydraulic.conveyor.tasks.SiteTask", 
          "hydraulic.conveyor.config.views.SiteConfig", 
          "hydraulic.conveyor.config.views.AppConfig", 
          "hydraulic.conveyor.tasks.OldSiteTask"},
    autoProvides = "hydraulic.factory.tasks.BuildTask")
  private void build_tasks_CopiedSiteTask() {
    hydraulic.conveyor.tasks.CopiedSiteTask$DI.build(builder);
  }
}
