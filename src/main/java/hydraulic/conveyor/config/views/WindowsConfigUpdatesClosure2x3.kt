package hydraulic.conveyor.config.views

public class WindowsConfigUpdatesClosure2x3 : WindowsConfig.Updates {
  public override var launchCheckFrequency: Int? = null
    private set
  public override var blockStart: Boolean = false
    private set
  public override var automaticUpdates: Boolean = false
    private set
}
