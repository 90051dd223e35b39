package hydraulic.conveyor.tasks.win;

import hydraulic.conveyor.config.views.WindowsConfig;
import hydraulic.conveyor.win.MSIXPackageIdentity;
import hydraulic.factory.tasks.BuildTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class MsStoreReleaseTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                MsStoreReleaseTask.class,
                BuildTask.class})) {
            builder.register(new MsStoreReleaseTask(
                    (WindowsConfig) builder.get(WindowsConfig.class, "!windowsConfig"),
                    (WindowsMSIXTask) builder.get(WindowsMSIXTask.class, "!msix"),
                    (MSIXPackageIdentity) builder.get(MSIXPackageIdentity.class, "!msixPackageIdentity")));
        }
    }
}
