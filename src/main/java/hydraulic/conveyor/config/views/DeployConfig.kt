package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.optOr
import hydraulic.config.req

class DeployConfig(obj: Config) {
    enum class DeploymentTransport {
        SSH_DEB
    }

    val via: DeploymentTransport by req(obj)
    /** The host names of the servers to deploy to. */
    val to: List<String> by optOr(obj, emptyList())
}
