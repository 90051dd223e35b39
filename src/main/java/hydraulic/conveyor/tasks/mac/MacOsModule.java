package hydraulic.conveyor.tasks.mac;

import hydraulic.conveyor.app.OsScope;
import hydraulic.conveyor.config.views.MacConfig;
import hydraulic.factory.tasks.cached.SummarizablePathTask;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
@InjectModule(
    requires={OsScope.class, MacConfig.class},
    customScopeType="hydraulic.conveyor.app.MacOsScope")
public final class MacOsModule implements io.avaje.inject.spi.Module.Custom {

    private final Class<?>[] requires ={OsScope.class, MacConfig.class};
    private final Class<?>[] autoProvides ={SummarizablePathTask.class};

    private Builder builder;
    private MacConfig macConfig;

    /**
     * Construct with the given constructor dependencies.
     */
    public MacOsModule(MacConfig macConfig) {
        this.macConfig = macConfig;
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
        return new Class<?>[] {AppleIconsTask.class};
    }

    @Override
    public void build(Builder builder) {
        // add provided constructor dependencies to the builder
        builder.withBean(MacConfig.class, macConfig);

        this.builder = builder;
        build_mac_AppleIconsTask();
    }

    @DependencyMeta(
        type = "hydraulic.conveyor.tasks.mac.AppleIconsTask",
        provides = {
        "hydraulic.conveyor.tasks.AbstractIconConversionTask",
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
        "hydraulic.factory.tasks.cached.DiskCacheable<T>"
        },
        dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.RenderedIconsTask"},
        autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask")
    private void build_mac_AppleIconsTask() {
        AppleIconsTask$DI.build(builder);
    }
}
