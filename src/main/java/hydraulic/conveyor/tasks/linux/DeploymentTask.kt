/*
 * Uploads the server .deb to each machine in the deploy config's target list and installs it there
 * with apt over SSH as root. The package task's result must already be a regular file before any
 * machine is contacted. Machines are handled one after another: check the user, copy the file into
 * /root/.conveyor-uploads, install, then delete that folder. An apt failure writes the error
 * message to a local text file, reports it, and continues with the next machine.
 */
package hydraulic.conveyor.tasks.linux

import dev.progress4j.api.ProgressReport

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DeployConfig
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.verifyIsExistingDirectory
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError

import kotlin.io.path.isRegularFile

@LinuxMachineScope
class DeploymentTask(appConfig: AppConfig, private val serverPackageTask: DebianServerPackageTask) : BuildTask {
    private val config = appConfig.deploy

    override fun build(shell: Shell) {
        // Stops the whole deployment before any connection if the transport is anything but
        // ssh-deb.
        UserError.verify(
            config.via == DeployConfig.DeploymentTransport.SSH_DEB,
            "Only ssh-deb deployment is supported at this time."
        )

        // This is only going to work if the file is really there, after building.
        check(serverPackageTask.result.isRegularFile())

        val tracker = shell.progressTracker
        config.to.forEach { machineName ->
            tracker.report(ProgressReport.createIndeterminate("Connecting to $machineName"))
            val machine = Shell.at("ssh://root@$machineName")
            machine.trackProgressWith(tracker)

            val user = machine("whoami >return:string") as String
            UserError.verify(user == "root", "At this time you can only deploy as the root user, sorry (on $machineName you are '$user').")

            // Fails if /root is not an existing directory.
            val remoteDir = with(machine) { path("/root").verifyIsExistingDirectory() / ".conveyor-uploads" }
            machine.cd(remoteDir)
            val remoteFileName = serverPackageTask.result.fileName.toString()
            // Copies the file under its own name into remoteDir, since the shell was just moved
            // there.
            machine.cp(serverPackageTask.result, remoteFileName)

            tracker.report(ProgressReport.createIndeterminate("Installing on $machineName"))
            try {
                // --allow-downgrades lets an earlier release be installed over a later one.
                machine("apt install -y --allow-downgrades ./$remoteFileName >log:debug")
                tracker.report(ProgressReport.createIndeterminate("Cleaning up"))
                // The upload folder is removed only after a successful install.
                machine.rm(remoteDir)
            } catch (e: SubprocessFailed) {
                // Leave the package intact, so the user can investigate why apt failed.
                val outputFile = "$machineName-apt-failure.txt"
                shell.write(outputFile, e.message!!)
                PrintUtils.printError("apt install failed on $machineName, the package has been left in $remoteDir\n" +
                        "Please consult $outputFile in the output directory.", e)
            }
        }
    }
}
