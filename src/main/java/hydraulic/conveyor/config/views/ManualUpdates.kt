/*
 * Update settings with everything off: a null launch check frequency, no start blocking and no
 * automatic updates, each behind a private setter.
 */
package hydraulic.conveyor.config.views

public class ManualUpdates : WindowsConfig.Updates {
  public override var launchCheckFrequency: Int? = null
    private set
  public override var blockStart: Boolean = false
    private set
  public override var automaticUpdates: Boolean = false
    private set
}
