package hydraulic.conveyor.tasks.win;

import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.tasks.CanRequireSigningKey;
import hydraulic.conveyor.win.signing.WindowsKeys;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.SupplierTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class WindowsCertificatePathTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                WindowsCertificatePathTask.class,
                SupplierTask.class,
                CanRequireSigningKey.class,
                BuildTask.class,
                BuildTaskWithResult.class,
                Summarizable.class})) {
            builder.register(new WindowsCertificatePathTask(
                    (AppConfig) builder.get(AppConfig.class, "!config"),
                    (WindowsKeys) builder.get(WindowsKeys.class, "!keys"),
                    (WindowsRootCertificatesTask) builder.get(WindowsRootCertificatesTask.class, "!rootCertsTask")));
        }
    }
}
