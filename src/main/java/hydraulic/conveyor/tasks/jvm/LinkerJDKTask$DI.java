package hydraulic.conveyor.tasks.jvm;

import dev.progress4j.api.ProgressReport;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.CachedBuildTask;
import hydraulic.factory.tasks.cached.DiskCacheable;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class LinkerJDKTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                LinkerJDKTask.class,
                CachedBuildTask.class,
                BuildTaskWithResult.class,
                BuildTask.class,
                Summarizable.class,
                ProgressReport.Trackable.class,
                Gettable.class,
                DiskCacheable.class})) {
            builder.register(new LinkerJDKTask(
                    (ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (JDKInputsTask) builder.get(JDKInputsTask.class, "!jdkInputs")));
        }
    }
}
