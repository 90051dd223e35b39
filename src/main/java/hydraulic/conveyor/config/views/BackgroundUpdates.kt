/*
 * Update settings with a null launch check frequency, start blocking off and automatic updates on;
 * frequency and blocking are privately settable.
 */
package hydraulic.conveyor.config.views

public class BackgroundUpdates : WindowsConfig.Updates {
  public override var launchCheckFrequency: Int? = null
    private set
  public override var blockStart: Boolean = false
    private set
  public override val automaticUpdates: Boolean = true
}
