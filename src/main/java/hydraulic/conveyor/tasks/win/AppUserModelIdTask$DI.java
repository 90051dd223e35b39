package hydraulic.conveyor.tasks.win;

import hydraulic.conveyor.tasks.CanRequireSigningKey;
import hydraulic.conveyor.win.MSIXPackageIdentity;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class AppUserModelIdTask$DI {
    public static final Type TYPE_BuildTaskWithResultString = new GenericType<BuildTaskWithResult<String>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                AppUserModelIdTask.class,
                TYPE_BuildTaskWithResultString,
                BuildTask.class,
                Summarizable.class,
                CanRequireSigningKey.class})) {
            builder.register(new AppUserModelIdTask(
                    (MSIXPackageIdentity) builder.get(MSIXPackageIdentity.class, "!msixPackageIdentity")));
        }
    }
}
