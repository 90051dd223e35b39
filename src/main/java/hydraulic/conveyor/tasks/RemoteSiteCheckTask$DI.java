package hydraulic.conveyor.tasks;

import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class RemoteSiteCheckTask$DI {
    public static final Type TYPE_BuildTaskWithResultResult = new GenericType<BuildTaskWithResult<RemoteSiteCheckTask.Result>>() {}
            .type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{RemoteSiteCheckTask.class, TYPE_BuildTaskWithResultResult, BuildTask.class,
                Summarizable.class})) {
            builder.register(new RemoteSiteCheckTask((AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (DownloadMetadataTask) builder.get(DownloadMetadataTask.class, "!metadataTask"),
                    (DownloadOldSiteMetadataTask) builder.getNullable(DownloadOldSiteMetadataTask.class,
                    "!oldMetadataTask")));
        }
    }
}
