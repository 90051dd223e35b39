/*
 * Renders the download page once per requested language, loading the download.html template from a
 * given directory or from classpath resources. The constructor chooses and configures the template
 * resolver once. Then generate processes the same template with a context for each locale that
 * exposes the parameters as data. Thymeleaf syntax errors are turned into user errors.
 */
package hydraulic.conveyor.tasks

import hydraulic.utils.error.UserError

import java.nio.file.Path
import java.util.HashMap
import java.util.Locale

import kotlin.io.path.isDirectory

import org.thymeleaf.TemplateEngine
import org.thymeleaf.context.Context
import org.thymeleaf.exceptions.TemplateProcessingException
import org.thymeleaf.templateresolver.AbstractConfigurableTemplateResolver
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver
import org.thymeleaf.templateresolver.FileTemplateResolver
import dev.hydraulic.types.machines.CPUArchitecture

/**
 * Generates the download page from a template. The template can be placed in an arbitrary directory specified
 * via an optional constructor argument, which defaults to internal classloader resources.
 */
class DownloadPageGenerator(private val templatesDirectory: Path? = null) {
    private val engine = TemplateEngine()
    private val resolver: AbstractConfigurableTemplateResolver

    init {
        if (templatesDirectory != null) {
            // Throws IllegalArgumentException if the path is missing or is not a directory, before
            // any resolver is built.
            require(templatesDirectory.isDirectory())
            resolver = FileTemplateResolver().apply {
                // The trailing slash matters because the prefix, the template name and the suffix
                // are joined directly, so "download" resolves to <dir>/download.html.
                prefix = templatesDirectory.toAbsolutePath().toString() + "/"
            }
        } else {
            resolver = ClassLoaderTemplateResolver().apply {
                prefix = "hydraulic/conveyor/tasks/"
            }
        }
        resolver.suffix = ".html"
        resolver.characterEncoding = "UTF-8"
        engine.setTemplateResolver(resolver)
    }

    fun generate(params: DownloadPageParams): Map<String, String> {
        return try {
            val pages = HashMap<String, String>()
            for (languageCode in params.languageCodes) {
                val context = Context(Locale.forLanguageTag(languageCode)).apply {
                    setVariable("data", params)
                }
                // Duplicate language codes overwrite the same key, and an empty list gives an
                // empty map.
                pages[languageCode] = engine.process("download", context)
            }
            pages
        } catch (e: Throwable) {
            // A UserError passes through unchanged; only template processing failures are wrapped
            // with a message naming the template.
            if (e is UserError) throw e
            if (e is TemplateProcessingException) throw UserError("Bad syntax in download.html template", e)
            throw e
        }
    }
}

fun debianDownloadName(cpu: CPUArchitecture): String {
    // Only the first character is uppercased: an identifier of amd64 gives debianAmd64.
    return "debian" + cpu.identifier.replaceFirstChar { it.uppercaseChar() }
}
