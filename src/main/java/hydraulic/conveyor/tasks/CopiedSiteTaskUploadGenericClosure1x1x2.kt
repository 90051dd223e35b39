/*
 * Wraps CopiedSiteTask.uploadGenericUpload as a stateless function value that forwards its shell,
 * path and directory unchanged.
 */
package hydraulic.conveyor.tasks

import hydraulic.shell.Shell

import java.nio.file.Path

internal object CopiedSiteTaskUploadGenericClosure1x1x2 : (Shell, Path, String) -> Unit {
    override fun invoke(shell: Shell, targetPath: Path, targetDir: String) {
        CopiedSiteTask.uploadGenericUpload(shell, targetPath, targetDir)
    }
}
