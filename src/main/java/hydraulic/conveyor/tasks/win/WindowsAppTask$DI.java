package hydraulic.conveyor.tasks.win;

import dev.hydraulic.types.machines.Machine;
import dev.progress4j.api.ProgressReport;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.WindowsConfig;
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask;
import hydraulic.conveyor.tasks.CanRequireSigningKey;
import hydraulic.conveyor.tasks.electron.ElectronTask;
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper;
import hydraulic.conveyor.win.MSIXPackageIdentity;
import hydraulic.conveyor.win.signing.WindowsSignerFactory;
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
public final class WindowsAppTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{WindowsAppTask.class, CachedBuildTask.class, Gettable.class,
                CanRequireSigningKey.class, BuildTask.class, BuildTaskWithResult.class, Summarizable.class,
                ProgressReport.Trackable.class, DiskCacheable.class})) {
            builder.register(new WindowsAppTask(
                    builder.get(ConveyorBuildContext.class, "!build"),
                    builder.get(Machine.class, "!machine"),
                    builder.get(AppConfig.class, "!appConfig"),
                    builder.get(WindowsIconTask.class, "!windowsIcon"),
                    builder.get(WindowsConfig.class, "!windowsConfig"),
                    builder.get(JVMAppTaskHelper.class, "!jvmHelper"),
                    builder.get(BaseConfiguredInputsTask.class, "!baseConfiguredInputs"),
                    builder.get(WindowsPackageExtrasTask.class, "!packageExtras"),
                    builder.getNullable(WindowsRootCertificatesTask.class, "!rootCertificatesTask"),
                    builder.get(WindowsSignerFactory.class, "!signerFactory"),
                    builder.getNullable(ElectronTask.class, "!electron"),
                    builder.get(MSIXPackageIdentity.class, "!msixPackageIdentity"),
                    builder.get(AppUserModelIdTask.class, "!appUserModelIdTask")));
        }
    }
}
