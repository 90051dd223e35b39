// Stand-in for the maker's build framework: the names tasks get from their class names, and their extra data.
package hydraulic.factory.tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

final class TaskNames {
    private TaskNames() {}

    private static final Map<BuildTask, Map<String, String>> EXTRA = Collections.synchronizedMap(new WeakHashMap<>());

    static Map<String, String> extraData(BuildTask task) {
        return EXTRA.computeIfAbsent(task, t -> new ConcurrentHashMap<>());
    }

    /** The lower case words of the class's simple name (of the nearest named class), without a final "Task". */
    static List<String> words(Class<?> c) {
        while (c.getSimpleName().isEmpty() && c.getSuperclass() != null) c = c.getSuperclass();
        String name = c.getSimpleName();
        if (name.endsWith("Task") && name.length() > 4) name = name.substring(0, name.length() - 4);
        List<String> words = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            boolean boundary = Character.isUpperCase(ch) && sb.length() > 0 &&
                (Character.isLowerCase(name.charAt(i - 1)) || (i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1))));
            if (boundary) {
                words.add(sb.toString().toLowerCase());
                sb.setLength(0);
            }
            sb.append(ch);
        }
        if (sb.length() > 0) words.add(sb.toString().toLowerCase());
        return words;
    }
}
