package hydraulic.conveyor.tasks;

import dev.progress4j.api.ProgressReport;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.SiteConfig;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.CachedBuildTask;
import hydraulic.factory.tasks.cached.CachedTreeTask;
import hydraulic.factory.tasks.cached.DiskCacheable;
import hydraulic.factory.tasks.cached.SummarizablePathTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;
import java.nio.file.Path;

@Generated("io.avaje.inject.generator")
public final class OldSiteTask$DI {
    public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                OldSiteTask.class,
                CachedTreeTask.class,
                CachedBuildTask.class,
                SummarizablePathTask.class,
                Summarizable.class,
                TYPE_BuildTaskWithResultPath,
                BuildTask.class,
                BuildTaskWithResult.class,
                ProgressReport.Trackable.class,
                Gettable.class,
                DiskCacheable.class})) {
            builder.register(new OldSiteTask(
                    (ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (SiteConfig) builder.get(SiteConfig.class, "!siteConfig"),
                    (SiteTask) builder.get(SiteTask.class, "!siteTask")));
        }
    }
}
