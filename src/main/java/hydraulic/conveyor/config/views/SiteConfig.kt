package hydraulic.conveyor.config.views

import hydraulic.utils.grabbag.UserInput
import java.net.URI

// Base URLs always end with a slash so relative paths resolve beneath them.
private fun extractBaseURL(url: String): URI = UserInput.url(if (url.endsWith('/')) url else "$url/")
