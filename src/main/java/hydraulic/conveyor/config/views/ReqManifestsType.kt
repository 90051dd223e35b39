/*
 * Its type property is the Type handed to ConfigReaders.read when reading WindowsConfig.Manifests.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

public class ReqManifestsType : TypeHolder<WindowsConfig.Manifests, Type>()
