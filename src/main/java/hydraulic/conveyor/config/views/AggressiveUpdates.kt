/*
 * Update settings with a launch check frequency of 0, start blocking on and automatic updates on;
 * only the frequency has a private setter.
 */
package hydraulic.conveyor.config.views

public class AggressiveUpdates : WindowsConfig.Updates {
  public override var launchCheckFrequency: Int = 0
    private set
  public override val blockStart: Boolean = true
  public override val automaticUpdates: Boolean = true
}
