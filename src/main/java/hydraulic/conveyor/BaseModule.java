package hydraulic.conveyor;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.mac.MacKeys;
import hydraulic.conveyor.mac.MacKeys$DI;
import hydraulic.conveyor.tasks.AppTask;
import hydraulic.conveyor.tasks.AppTask$DI;
import hydraulic.conveyor.tasks.CanRequireSigningKey;
import hydraulic.conveyor.tasks.DownloadMetadataTask;
import hydraulic.conveyor.tasks.DownloadMetadataTask$DI;
import hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask;
import hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask$DI;
import hydraulic.conveyor.tasks.RemoteSiteCheckTask;
import hydraulic.conveyor.tasks.RemoteSiteCheckTask$DI;
import hydraulic.conveyor.tasks.linux.LinuxReleaseConfigAccess;
import hydraulic.conveyor.tasks.linux.LinuxReleaseConfigAccess$DI;
import hydraulic.conveyor.tasks.win.WindowsCertificatePathTask;
import hydraulic.conveyor.tasks.win.WindowsCertificatePathTask$DI;
import hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask;
import hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask$DI;
import hydraulic.conveyor.win.signing.WindowsKeys;
import hydraulic.conveyor.win.signing.WindowsKeys$DI;
import hydraulic.conveyor.win.signing.WindowsSignerFactory;
import hydraulic.conveyor.win.signing.WindowsSignerFactory$DI;
import hydraulic.factory.tasks.cached.SummarizablePathTask;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@InjectModule(requires = {AppConfig.class, ConveyorBuildContext.class}, customScopeType = "hydraulic.conveyor.app.BaseScope")
@Generated("io.avaje.inject.generator")
public final class BaseModule implements io.avaje.inject.spi.Module.Custom {

  private Builder builder;
  private AppConfig appConfig;
  private ConveyorBuildContext conveyorBuildContext;

  private final Class<?>[] requires = new Class<?>[]{AppConfig.class, ConveyorBuildContext.class};
  private final Class<?>[] autoProvides = new Class<?>[]{MacKeys.class, CanRequireSigningKey.class, LinuxReleaseConfigAccess.class, WindowsKeys.class, WindowsSignerFactory.class, SummarizablePathTask.class};

  public BaseModule(AppConfig appConfig, ConveyorBuildContext conveyorBuildContext) {
    this.appConfig = appConfig;
    this.conveyorBuildContext = conveyorBuildContext;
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
    return new Class<?>[] {MacKeys.class, AppTask.class, DownloadMetadataTask.class, DownloadOldSiteMetadataTask.class, RemoteSiteCheckTask.class, LinuxReleaseConfigAccess.class, WindowsCertificatePathTask.class, WindowsRootCertificatesTask.class, WindowsKeys.class, WindowsSignerFactory.class};
  }

  @Override
  public void build(Builder builder) {
    builder.withBean(AppConfig.class, appConfig);
    builder.withBean(ConveyorBuildContext.class, conveyorBuildContext);
    this.builder = builder;
    build_tasks_DownloadMetadataTask();
    build_win_WindowsRootCertificatesTask();
    build_tasks_DownloadOldSiteMetadataTask();
    build_linux_LinuxReleaseConfigAccess();
    build_tasks_AppTask();
    build_tasks_RemoteSiteCheckTask();
    build_signing_WindowsKeys();
    build_mac_MacKeys();
    build_win_WindowsCertificatePathTask();
    build_signing_WindowsSignerFactory();
  }


  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.DownloadMetadataTask",
      provides = {"hydraulic.conveyor.tasks.AbstractDownloadMetadataTask","hydraulic.factory.tasks.BuildTaskWithResult<kotlin.Result<? extends java.util.Properties>>","hydraulic.factory.tasks.BuildTask","hydraulic.factory.builds.Summarizable"},
      dependsOn = "hydraulic.conveyor.config.views.AppConfig",
      autoProvides = {"hydraulic.factory.tasks.BuildTaskWithResult<kotlin.Result<? extends java.util.Properties>>"}
  )
  private void build_tasks_DownloadMetadataTask() {
    DownloadMetadataTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask",
      provides = {"hydraulic.conveyor.tasks.ConveyorLayoutTreeTask","hydraulic.factory.config.AbstractLayoutTreeTask","hydraulic.factory.tasks.cached.CachedTreeTask","hydraulic.factory.tasks.cached.CachedBuildTask","hydraulic.factory.tasks.cached.SummarizablePathTask","hydraulic.factory.builds.Summarizable","hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>","hydraulic.factory.tasks.BuildTask","hydraulic.factory.builds.Summarizable","hydraulic.factory.tasks.BuildTaskWithResult<T>","hydraulic.factory.tasks.BuildTask","hydraulic.factory.builds.Summarizable","hydraulic.factory.builds.Summarizable","dev.progress4j.api.ProgressReport.Trackable","hydraulic.factory.tasks.Gettable","hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext","hydraulic.conveyor.config.views.AppConfig"},
      autoProvides = {"hydraulic.factory.tasks.cached.SummarizablePathTask"}
  )
  private void build_win_WindowsRootCertificatesTask() {
    WindowsRootCertificatesTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask",
      provides = {"hydraulic.conveyor.tasks.AbstractDownloadMetadataTask","hydraulic.factory.tasks.BuildTaskWithResult<kotlin.Result<? extends java.util.Properties>>","hydraulic.factory.tasks.BuildTask","hydraulic.factory.builds.Summarizable"},
      dependsOn = "hydraulic.conveyor.config.views.AppConfig",
      autoProvides = {"hydraulic.factory.tasks.BuildTaskWithResult<kotlin.Result<? extends java.util.Properties>>"}
  )
  private void build_tasks_DownloadOldSiteMetadataTask() {
    DownloadOldSiteMetadataTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.linux.LinuxReleaseConfigAccess",
      dependsOn = "hydraulic.conveyor.config.views.AppConfig",
      autoProvides = {"hydraulic.conveyor.tasks.linux.LinuxReleaseConfigAccess"}
  )
  private void build_linux_LinuxReleaseConfigAccess() {
    LinuxReleaseConfigAccess$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.AppTask",
      provides = {"hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>","hydraulic.factory.tasks.BuildTask","hydraulic.factory.builds.Summarizable"},
      dependsOn = "hydraulic.conveyor.app.ConveyorBuildContext",
      autoProvides = {"hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>"}
  )
  private void build_tasks_AppTask() {
    AppTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.RemoteSiteCheckTask",
      provides = {"hydraulic.factory.tasks.BuildTaskWithResult<hydraulic.conveyor.tasks.RemoteSiteCheckTask.Result>","hydraulic.factory.tasks.BuildTask","hydraulic.factory.builds.Summarizable"},
      dependsOn = {"hydraulic.conveyor.config.views.AppConfig","hydraulic.conveyor.tasks.DownloadMetadataTask","hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask"},
      autoProvides = {"hydraulic.factory.tasks.BuildTaskWithResult<hydraulic.conveyor.tasks.RemoteSiteCheckTask.Result>"}
  )
  private void build_tasks_RemoteSiteCheckTask() {
    RemoteSiteCheckTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.win.signing.WindowsKeys",
      dependsOn = "hydraulic.conveyor.config.views.AppConfig",
      autoProvides = {"hydraulic.conveyor.win.signing.WindowsKeys"}
  )
  private void build_signing_WindowsKeys() {
    WindowsKeys$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.mac.MacKeys",
      dependsOn = "hydraulic.conveyor.config.views.AppConfig",
      autoProvides = {"hydraulic.conveyor.mac.MacKeys"}
  )
  private void build_mac_MacKeys() {
    MacKeys$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.win.WindowsCertificatePathTask",
      provides = {"hydraulic.factory.tasks.SupplierTask","hydraulic.conveyor.tasks.CanRequireSigningKey","hydraulic.factory.tasks.BuildTask","hydraulic.factory.tasks.BuildTaskWithResult<T>","hydraulic.factory.tasks.BuildTask","hydraulic.factory.builds.Summarizable"},
      dependsOn = {"hydraulic.conveyor.config.views.AppConfig","hydraulic.conveyor.win.signing.WindowsKeys","hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask"},
      autoProvides = {"hydraulic.conveyor.tasks.CanRequireSigningKey"}
  )
  private void build_win_WindowsCertificatePathTask() {
    WindowsCertificatePathTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.win.signing.WindowsSignerFactory",
      dependsOn = {"hydraulic.conveyor.win.signing.WindowsKeys","hydraulic.conveyor.config.views.AppConfig"},
      autoProvides = {"hydraulic.conveyor.win.signing.WindowsSignerFactory"}
  )
  private void build_signing_WindowsSignerFactory() {
    WindowsSignerFactory$DI.build(builder);
  }
}
