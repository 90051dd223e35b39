package hydraulic.conveyor.tasks.win;

import dev.hydraulic.types.machines.CPUArchitecture;
import dev.progress4j.api.ProgressReport;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.WindowsConfig;
import hydraulic.conveyor.tasks.CanRequireSigningKey;
import hydraulic.conveyor.tasks.MetadataPropertiesFileContributor;
import hydraulic.conveyor.win.MSIXPackageIdentity;
import hydraulic.conveyor.win.signing.WindowsKeys;
import hydraulic.conveyor.win.signing.WindowsSignerFactory;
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
public final class WindowsMSIXTask$DI {
    public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                WindowsMSIXTask.class,
                CachedTreeTask.class,
                CachedBuildTask.class,
                CanRequireSigningKey.class,
                BuildTask.class,
                MetadataPropertiesFileContributor.class,
                SummarizablePathTask.class,
                Summarizable.class,
                TYPE_BuildTaskWithResultPath,
                BuildTaskWithResult.class,
                ProgressReport.Trackable.class,
                Gettable.class,
                DiskCacheable.class})) {
            builder.register(new WindowsMSIXTask(
                    (ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (WindowsConfig) builder.get(WindowsConfig.class, "!windowsConfig"),
                    (WindowsAppTask) builder.get(WindowsAppTask.class, "!windowsApp"),
                    (WindowsIconTask) builder.get(WindowsIconTask.class, "!windowsIcon"),
                    (CPUArchitecture) builder.get(CPUArchitecture.class, "!cpu"),
                    (WindowsKeys) builder.get(WindowsKeys.class, "!keys"),
                    (MSIXPackageIdentity) builder.get(MSIXPackageIdentity.class, "!msixPackageIdentity"),
                    (WindowsRootCertificatesTask) builder.getNullable(WindowsRootCertificatesTask.class, "!rootCertificatesTask"),
                    (WindowsSignerFactory) builder.get(WindowsSignerFactory.class, "!signerFactory"),
                    (WindowsMetadataTask) builder.get(WindowsMetadataTask.class, "!windowsMetadataTask"),
                    (WindowsUpdateCheckEXETask) builder.get(WindowsUpdateCheckEXETask.class, "!msixStubTask")));
        }
    }
}
