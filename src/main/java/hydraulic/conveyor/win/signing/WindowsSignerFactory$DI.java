package hydraulic.conveyor.win.signing;

import hydraulic.conveyor.config.views.AppConfig;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class WindowsSignerFactory$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                WindowsSignerFactory.class})) {
            builder.register(new WindowsSignerFactory(
                    (WindowsKeys) builder.get(WindowsKeys.class, "!keys"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig")));
        }
    }
}
