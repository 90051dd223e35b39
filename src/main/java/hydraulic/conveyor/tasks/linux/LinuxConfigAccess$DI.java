package hydraulic.conveyor.tasks.linux;

import dev.hydraulic.types.machines.Machine;

import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.LinuxConfig;
import hydraulic.conveyor.linux.LinuxKeys;
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class LinuxConfigAccess$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor("linux", new Type[]{
                LinuxConfigAccess.class,
                LinuxPackageContentsBuilder.ConfigAccess.class})) {
            builder.register(new LinuxConfigAccess(
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (LinuxConfig) builder.get(LinuxConfig.class, "!linux"),
                    (Machine) builder.get(Machine.class, "!machine"),
                    (LinuxKeys) builder.get(LinuxKeys.class, "!keys")));
        }
    }
}
