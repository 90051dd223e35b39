package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.Machine;
import dev.progress4j.api.ProgressReport;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.tasks.win.WindowsAppTask;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.CachedBuildTask;
import hydraulic.factory.tasks.cached.DiskCacheable;
import hydraulic.factory.tasks.std.ArchiveTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class WindowsZipTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                WindowsZipTask.class,
                ArchiveTask.class,
                CachedBuildTask.class,
                BuildTaskWithResult.class,
                BuildTask.class,
                Summarizable.class,
                ProgressReport.Trackable.class,
                Gettable.class,
                DiskCacheable.class})) {
            builder.register(new WindowsZipTask(
                    (ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (WindowsAppTask) builder.get(WindowsAppTask.class, "!input"),
                    (Machine) builder.get(Machine.class, "!machine")));
        }
    }
}
