// Stand-in for the maker's build framework: a task in the build graph, what it depends on, and whether it can be built.
package hydraulic.factory.tasks;

import hydraulic.factory.builds.TaskDependencies;
import hydraulic.shell.Shell;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Declared in Java, like the other task interfaces, so that Kotlin implementations override the getters as functions
 * (`override fun getTaskUnavailability()`) while callers still read them as properties (`task.taskUnavailability`).
 */
public interface BuildTask {
    /** Does the work, in the shell's current directory. */
    void build(Shell shell);

    /** Why this task can't be built, or null if it can. */
    default Unavailable getTaskUnavailability() {
        return null;
    }

    /**
     * The tasks to build first. By default: every task held in a field of this task or of its superclasses, except
     * those that are null (such as optional dependencies that are unavailable).
     */
    default TaskDependencies getTaskDependencies() {
        List<BuildTask> found = new ArrayList<>();
        IdentityHashMap<BuildTask, Boolean> seen = new IdentityHashMap<>();
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    Object value = f.get(this);
                    if (value instanceof BuildTask && value != this && seen.put((BuildTask) value, true) == null) found.add((BuildTask) value);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // A field that can't be read holds no dependency.
                }
            }
        }
        return new TaskDependencies(found);
    }

    /** A name for people, e.g. "Windows zip for Windows Intel": the class name in words plus the "display-label" extra data. */
    default String getTaskDisplayName() {
        String words = String.join(" ", TaskNames.words(getClass()));
        String label = getTaskExtraData().get("display-label");
        String name = words.isEmpty() ? "" : Character.toUpperCase(words.charAt(0)) + words.substring(1);
        return label == null ? name : name + " " + label;
    }

    /** The name used on the command line: the class name without "Task", in kebab case, e.g. "windows-zip". */
    default String getCliName() {
        return String.join("-", TaskNames.words(getClass()));
    }

    /** Free-form labels attached to the task by whoever made it. */
    default Map<String, String> getTaskExtraData() {
        return TaskNames.extraData(this);
    }

    /** What building this task produces, from [translations] under the CLI name if there, else the display name. */
    default String description(ResourceBundle translations) {
        if (translations != null) {
            try {
                return translations.getString(getCliName());
            } catch (MissingResourceException e) {
                // Fall through.
            }
        }
        return getTaskDisplayName();
    }

    /** A reason why a task can't be built. */
    class Unavailable {
        private final String message;

        public Unavailable(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    /** The task is switched off by a setting. */
    class DisabledByConfiguration extends Unavailable {
        public DisabledByConfiguration(String configKey) {
            this(configKey, "Disabled by configuration key " + configKey);
        }

        public DisabledByConfiguration(String configKey, String message) {
            super(message);
        }
    }
}
