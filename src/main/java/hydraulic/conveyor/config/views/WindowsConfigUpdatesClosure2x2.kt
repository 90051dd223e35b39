package hydraulic.conveyor.config.views

public class WindowsConfigUpdatesClosure2x2 : WindowsConfig.Updates {
  public override var launchCheckFrequency: Int = 0
    private set
  public override val blockStart: Boolean = true
  public override val automaticUpdates: Boolean = true
}
