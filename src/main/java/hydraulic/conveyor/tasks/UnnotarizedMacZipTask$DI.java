package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.Machine;
import dev.progress4j.api.ProgressReport;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.tasks.mac.MacAppTask;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.CachedBuildTask;
import hydraulic.factory.tasks.cached.DiskCacheable;
import hydraulic.factory.tasks.std.ArchiveTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;
import java.nio.file.Path;

@Generated("io.avaje.inject.generator")
public final class UnnotarizedMacZipTask$DI {
    public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor("unnotarized", new Type[]{
                UnnotarizedMacZipTask.class,
                ArchiveTask.class,
                CachedBuildTask.class,
                MacZipTask.class,
                TYPE_BuildTaskWithResultPath,
                BuildTask.class,
                Summarizable.class,
                BuildTaskWithResult.class,
                ProgressReport.Trackable.class,
                Gettable.class,
                DiskCacheable.class})) {
            builder.register(new UnnotarizedMacZipTask(
                    (ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (MacAppTask) builder.get(MacAppTask.class, "!input"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (Machine) builder.get(Machine.class, "!machine")));
        }
    }
}
