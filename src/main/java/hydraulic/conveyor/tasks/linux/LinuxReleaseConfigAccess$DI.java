package hydraulic.conveyor.tasks.linux;

import hydraulic.conveyor.config.views.AppConfig;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class LinuxReleaseConfigAccess$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                LinuxReleaseConfigAccess.class})) {
            builder.register(new LinuxReleaseConfigAccess(
                    (AppConfig) builder.get(AppConfig.class, "!appConfig")));
        }
    }
}
