package hydraulic.conveyor.tasks.jvm

val didYouImportAJDKMessage = """    Did you import a JDK? Try adding `include "/stdlib/jdk/17/amazon.conf"` to your 
    config file if not.
                
    Alternatively:
                
    • If using Gradle, did you specify a Java toolchain version in your 
      `build.gradle` file?  
    • Does your chosen JDK offer builds for this platform? If not, try setting the 
      app.machines key to exclude it, or switch to another JDK vendor. Be aware 
      that OpenJDK may not offer Mac builds for old releases, where other vendors
      like Amazon do.""".trimIndent()
