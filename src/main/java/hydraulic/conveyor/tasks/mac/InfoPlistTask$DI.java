package hydraulic.conveyor.tasks.mac;

import dev.hydraulic.types.machines.CPUArchitecture;
import dev.progress4j.api.ProgressReport;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.mac.MacKeys;
import hydraulic.conveyor.tasks.CanRequireSigningKey;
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
public final class InfoPlistTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                InfoPlistTask.class,
                CachedBuildTask.class,
                CanRequireSigningKey.class,
                BuildTask.class,
                BuildTaskWithResult.class,
                Summarizable.class,
                ProgressReport.Trackable.class,
                Gettable.class,
                DiskCacheable.class})) {
            builder.register(new InfoPlistTask(
                    (ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (MacConfigAccess) builder.get(MacConfigAccess.class, "!config"),
                    (MacKeys) builder.get(MacKeys.class, "!keys"),
                    (CPUArchitecture) builder.get(CPUArchitecture.class, "!cpu"),
                    (SigningInfoPlistTask) builder.get(SigningInfoPlistTask.class, "!signingInfoPlistTask")));
        }
    }
}
