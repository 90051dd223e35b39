package hydraulic.conveyor.tasks.linux;

import dev.hydraulic.types.machines.Machine;
import dev.progress4j.api.ProgressReport;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.LinuxConfig;
import hydraulic.conveyor.linux.LinuxKeys;
import hydraulic.conveyor.tasks.RenderedIconsTask;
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
public final class LinuxPackageContentsTask$DI {
    public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                LinuxPackageContentsTask.class,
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
            builder.register(new LinuxPackageContentsTask(
                    (ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (LinuxConfig) builder.get(LinuxConfig.class, "!linuxConfig"),
                    (LinuxAppTask) builder.get(LinuxAppTask.class, "!linuxApp"),
                    (Machine) builder.get(Machine.class, "!machine"),
                    (LinuxKeys) builder.get(LinuxKeys.class, "!keys"),
                    (RenderedIconsTask) builder.get(RenderedIconsTask.class, "!renderedLinuxIconsTask"),
                    (LinuxPackageRootInputsTask) builder.get(LinuxPackageRootInputsTask.class, "!rootInputsTask")));
        }
    }
}
