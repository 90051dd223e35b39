package hydraulic.conveyor.win;

import hydraulic.conveyor.config.views.WindowsConfig;
import hydraulic.conveyor.win.signing.WindowsKeys;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class MSIXPackageIdentity$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                MSIXPackageIdentity.class})) {
            builder.register(new MSIXPackageIdentity(
                    (WindowsKeys) builder.get(WindowsKeys.class, "!keys"),
                    (WindowsConfig) builder.get(WindowsConfig.class, "!windowsConfig")));
        }
    }
}
