package hydraulic.conveyor.win.signing;

import hydraulic.conveyor.config.views.AppConfig;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class WindowsKeys$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                WindowsKeys.class})) {
            builder.register(new WindowsKeys(
                    (AppConfig) builder.get(AppConfig.class, "!appConfig")));
        }
    }
}
