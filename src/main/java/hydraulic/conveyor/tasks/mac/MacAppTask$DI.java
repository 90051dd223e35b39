package hydraulic.conveyor.tasks.mac;

import dev.hydraulic.types.machines.CPUArchitecture;
import dev.hydraulic.types.machines.Machine;
import dev.progress4j.api.ProgressReport;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.mac.MacKeys;
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask;
import hydraulic.conveyor.tasks.CanRequireSigningKey;
import hydraulic.conveyor.tasks.ExecutableProgramDirectoryTask;
import hydraulic.conveyor.tasks.electron.ElectronTask;
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper;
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
public final class MacAppTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{MacAppTask.class, ExecutableProgramDirectoryTask.class,
                CachedBuildTask.class, CanRequireSigningKey.class, BuildTask.class, BuildTaskWithResult.class,
                Summarizable.class, ProgressReport.Trackable.class, Gettable.class, DiskCacheable.class})) {
            builder.register(new MacAppTask((ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (AppleIconsTask) builder.get(AppleIconsTask.class, "!appleICNS"),
                    (CPUArchitecture) builder.get(CPUArchitecture.class, "!cpu"),
                    (MacBundleExtrasTask) builder.get(MacBundleExtrasTask.class, "!bundleExtras"),
                    (MacKeys) builder.get(MacKeys.class, "!keys"),
                    (MacConfigAccess) builder.get(MacConfigAccess.class, "!config"),
                    (Machine) builder.get(Machine.class, "!machine"),
                    (JVMAppTaskHelper) builder.get(JVMAppTaskHelper.class, "!jvmHelper"),
                    (BaseConfiguredInputsTask) builder.get(BaseConfiguredInputsTask.class, "!baseConfiguredInputs"),
                    (InfoPlistTask) builder.get(InfoPlistTask.class, "!infoPlistTask"),
                    (ElectronTask) builder.getNullable(ElectronTask.class, "!electron")));
        }
    }
}
