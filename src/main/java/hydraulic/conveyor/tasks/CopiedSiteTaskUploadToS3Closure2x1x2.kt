/*
 * Captures an S3 bucket, root, owning task and client so that the S3 upload fits the same shell,
 * path and directory function shape as the generic uploader; each call forwards everything to
 * CopiedSiteTask.uploadToS3Upload.
 */
package hydraulic.conveyor.tasks

import hydraulic.shell.Shell

import java.nio.file.Path

import software.amazon.awssdk.services.s3.S3Client

internal class CopiedSiteTaskUploadToS3Closure2x1x2(
    private val bucket: String,
    private val root: String,
    private val task: CopiedSiteTask,
    private val client: S3Client
) : (Shell, Path, String) -> Unit {
    override fun invoke(shell: Shell, targetPath: Path, targetDir: String) {
        CopiedSiteTask.uploadToS3Upload(shell, bucket, root, task, client, targetPath, targetDir)
    }
}
