package hydraulic.conveyor.tasks.linux;

import dev.hydraulic.types.machines.LinuxMachine;
import dev.progress4j.api.ProgressReport;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask;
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
public final class LinuxAppTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                LinuxAppTask.class,
                ExecutableProgramDirectoryTask.class,
                CachedBuildTask.class,
                BuildTaskWithResult.class,
                BuildTask.class,
                Summarizable.class,
                ProgressReport.Trackable.class,
                Gettable.class,
                DiskCacheable.class})) {
            builder.register(new LinuxAppTask(
                    (ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (LinuxMachine) builder.get(LinuxMachine.class, "!machine"),
                    (BaseConfiguredInputsTask) builder.get(BaseConfiguredInputsTask.class, "!baseConfiguredInputs"),
                    (JVMAppTaskHelper) builder.get(JVMAppTaskHelper.class, "!jvmHelper"),
                    (ElectronTask) builder.getNullable(ElectronTask.class, "!electron")));
        }
    }
}
