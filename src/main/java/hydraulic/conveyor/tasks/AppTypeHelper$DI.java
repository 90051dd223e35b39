package hydraulic.conveyor.tasks;

import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.tasks.jvm.JDKInputsTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class AppTypeHelper$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{
                AppTypeHelper.class})) {
            builder.register(new AppTypeHelper(
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (JDKInputsTask) builder.get(JDKInputsTask.class, "!jdkInputs")));
        }
    }
}
