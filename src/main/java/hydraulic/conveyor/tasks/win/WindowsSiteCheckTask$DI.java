package hydraulic.conveyor.tasks.win;

import dev.hydraulic.types.machines.CPUArchitecture;

import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.tasks.DownloadMetadataTask;
import hydraulic.conveyor.win.MSIXPackageIdentity;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class WindowsSiteCheckTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                WindowsSiteCheckTask.class,
                BuildTask.class,
                Summarizable.class})) {
            builder.register(new WindowsSiteCheckTask(
                    (AppConfig) builder.get(AppConfig.class, "!config"),
                    (MSIXPackageIdentity) builder.get(MSIXPackageIdentity.class, "!msixPackageIdentity"),
                    (WindowsMSIXTask) builder.get(WindowsMSIXTask.class, "!windowsMSIXTask"),
                    (WindowsMetadataTask) builder.get(WindowsMetadataTask.class, "!windowsMetadataTask"),
                    (DownloadMetadataTask) builder.get(DownloadMetadataTask.class, "!metadataTask"),
                    (CPUArchitecture) builder.get(CPUArchitecture.class, "!cpu")));
        }
    }
}
