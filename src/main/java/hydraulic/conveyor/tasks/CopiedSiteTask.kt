package hydraulic.conveyor.tasks

const val GITHUB_SCHEME = "github:"
const val S3_SCHEME = "s3:"
