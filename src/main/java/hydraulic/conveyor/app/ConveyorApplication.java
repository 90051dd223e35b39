/*
 * Provides the command-line entry point and application object for the packaging tool, which an
 * external app framework runtime drives. `main`, `test` and the nested `ToolProvider` each build a
 * fresh instance and hand it to a different runtime entry: normal startup, test execution, or
 * in-process tool invocation. Picocli fills the directory options and mixin flags, while the
 * runtime reads them back through the getters, along with static metadata whose version comes from
 * a system property. The last created instance is kept in a shared static field by `main` and
 * `test`.
 */
package hydraulic.conveyor.app;

import dev.progress4j.api.ProgressReport.Trackable;
import dev.progress4j.api.ProgressReport.Tracker;

import hydraulic.app.Application;
import hydraulic.app.Application.Metadata;
import hydraulic.app.impl.AppFrameworkRuntime;
import hydraulic.app.impl.BaseFlags;
import hydraulic.app.impl.InternalAccess;
import hydraulic.utils.os.OperatingSystemPaths;

import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.spi.ToolProvider;

import org.jetbrains.annotations.NotNull;

import picocli.CommandLine.Command;
import picocli.CommandLine.IVersionProvider;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

@Command(
        name = "conveyor",
        versionProvider = ConveyorApplication.class,
        description = "Generates auto-upgrading packages for desktop and server operating systems.",
        descriptionHeading = "%n",
        optionListHeading = "%n@|underline Options|@%n",
        commandListHeading = "%n@|underline Commands|@%n",
        usageHelpAutoWidth = true
)
public class ConveyorApplication extends Conveyor implements Application, InternalAccess, IVersionProvider {
    /**
     * Set by `main` and `test` before the runtime starts, so code reached during startup can find
     * the instance; `Tool.run` does not assign it.
     */
    public static Conveyor app;
    /**
     * Static, so it is initialised before any instance field below uses it for option defaults.
     */
    private static OperatingSystemPaths applicationPaths = OperatingSystemPaths.current("Northwind", "Conveyor");
    @Mixin
    BaseFlags baseFlags;

    @NotNull
    public static Metadata metadata = new Metadata(
            "Conveyor",
            "conveyor",
            "Northwind",
            version(),
            true,
            "Generates auto-upgrading packages for desktop and server operating systems.",
            URI.create("mailto:contact@northwind.example"),
            URI.create("https://northwind.example/cgi/crash-report.shell.kts")
    );

    /**
     * Each directory option defaults to the operating-system path computed at construction;
     * picocli replaces it only when the flag is given.
     */
    @Option(names = {"--cache-dir"}, description = "Where to store cache files that you are free to delete. Defaults to ${DEFAULT-VALUE}", paramLabel = "DIR", order = 90)
    private Path pathToCache = applicationPaths.getLocalCache();
    @Option(names = {"--data-dir"}, description = "Where to store app-private data. Defaults to ${DEFAULT-VALUE}", paramLabel = "DIR", order = 90)
    private Path pathToPersistentData = applicationPaths.getPersistent();
    @Option(names = {"--conf-dir"}, description = "The directory where per-user settings are stored. Defaults to ${DEFAULT-VALUE}", paramLabel = "DIR", order = 90)
    private Path pathToConfiguration = applicationPaths.getConfiguration();
    @Option(names = {"--logs-dir"}, description = "Where to store per-execution log files. Defaults to ${DEFAULT-VALUE}", paramLabel = "DIR", order = 90)
    private Path pathToLogging = applicationPaths.getLogging();

    /**
     * Null until the first `getProgressTracker` call or an explicit `trackProgressWith`.
     */
    private Tracker progress = null;

    public static void main(String[] args) {
        try {
            // Recorded before construction so startup timing includes building the application.
            AppFrameworkRuntime.setStartupNanoTime(System.nanoTime());
            ConveyorApplication application = new ConveyorApplication();
            app = application;
            AppFrameworkRuntime.init(application, metadata, args, null);
        } catch (Exception e) {
            // Any startup failure is printed and ends the process with status 1 rather than
            // returning normally.
            e.printStackTrace();
            System.exit(1);
        }
    }

    public static Conveyor test(String... args) throws Exception {
        ConveyorApplication application = new ConveyorApplication();
        app = application;
        try {
            AppFrameworkRuntime.test(application, null, args);
        } finally {
            // The finally block closes the instance even when the test run throws, but only if the
            // runtime type implements `AutoCloseable`; the closed instance is still returned.
            if (application instanceof AutoCloseable closable)
                closable.close();
        }
        return application;
    }

    private static String version() {
        // For example, `-Dapp.version=1.2` yields "1.2", and an unset property yields "Dev"; this
        // runs once while the static metadata is built.
        String v = System.getProperty("app.version");
        if (v == null)
            v = "Dev";
        return v;
    }

    @Override
    @NotNull
    public Metadata getApplicationMetadata() {
        return metadata;
    }

    @Override
    public String[] getVersion() throws Exception {
        // The last argument is a fully qualified class name passed as plain text to build the
        // version lines.
        return AppFrameworkRuntime.versionArray(metadata.getVendor(), metadata.getDisplayName(), metadata.getVersion(), "hydraulic.conveyor.app.Conveyor");
    }

    @Override
    @NotNull
    public Path getPathToCache() {
        return pathToCache;
    }

    @Override
    @NotNull
    public Path getPathToPersistentData() {
        return pathToPersistentData;
    }

    @Override
    @NotNull
    public Path getPathToConfiguration() {
        return pathToConfiguration;
    }

    @Override
    @NotNull
    public BaseFlags getBaseFlags() {
        return baseFlags;
    }

    @Override
    @NotNull
    public Path getPathToLogging() {
        return pathToLogging;
    }

    @Override
    @NotNull
    public Path getPathToAppFiles() {
        // Read on every call instead of cached, so an unset property fails each time with
        // `UnsupportedOperationException` rather than returning a null path.
        String appPath = System.getProperty("app.dir");
        if (appPath == null)
            throw new UnsupportedOperationException("The app.dir system property is not set.");
        return Paths.get(appPath);
    }

    @Override
    @NotNull
    public Tracker getProgressTracker() {
        // Lazily falls back to the runtime's global tracker and caches it, so later calls return
        // the same tracker unless `trackProgressWith` replaces it.
        if (progress == null)
            this.progress = AppFrameworkRuntime.getDefaultGlobalProgressTracker();
        return progress;
    }

    @Override
    public ConveyorApplication trackProgressWith(@NotNull Tracker progress) {
        this.progress = progress;
        return this;
    }

    @Override
    public void submitAsTelemetry(@NotNull String channel, @NotNull String message) {
        AppFrameworkRuntime.submitAsTelemetry(this, channel, message);
    }

    @Override
    public void redactToken(@NotNull String token) {
        AppFrameworkRuntime.redactToken(token);
    }

    public static class Tool implements ToolProvider, Trackable {
        /**
         * Stays null unless a caller supplies a tracker before `run`.
         */
        private Tracker progressTracker = null;

        @Override
        public String name() {
            return "conveyor";
        }

        @Override
        @NotNull
        public Tool trackProgressWith(@NotNull Tracker progressTracker) {
            this.progressTracker = progressTracker;
            return this;
        }

        @Override
        public int run(PrintWriter out, PrintWriter err, String... args) {
            // A new application per call keeps option values from one invocation out of the next.
            ConveyorApplication application = new ConveyorApplication();
            // With no tracker supplied, the application falls back to the default global tracker
            // on first use.
            if (progressTracker != null)
                application.trackProgressWith(progressTracker);
            // The runtime's return value becomes the tool's exit code, and output goes to the
            // supplied writers rather than standard streams.
            return AppFrameworkRuntime.runFromToolProvider(application, null, out, err, args);
        }
    }
}
