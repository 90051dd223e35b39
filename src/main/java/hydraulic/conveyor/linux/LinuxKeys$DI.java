package hydraulic.conveyor.linux;

import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.LinuxConfig;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class LinuxKeys$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                LinuxKeys.class})) {
            builder.register(new LinuxKeys(
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (LinuxConfig) builder.get(LinuxConfig.class, "!linuxConfig")));
        }
    }
}
