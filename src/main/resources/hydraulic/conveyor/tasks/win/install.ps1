# Installs the app from its download site when it's signed with a self-signed certificate. The certificate is added to
# the machine's trusted people (which needs administrator rights, so Windows asks for them), then the package is
# installed from its .appinstaller file and the app is started. Conveyor fills in the values between the markers.
$ErrorActionPreference = "Stop"

# BEGIN VARS
$CertName = "CN=Example"
$FSName = "example"
$AppInstaller = "example"
$PackageName = "Example"
$Site = "https://example.com/download"
# END VARS

$Arch = if ($env:PROCESSOR_ARCHITECTURE -eq "ARM64") { "-arm64" } else { "" }

$Trusted = Get-ChildItem Cert:\LocalMachine\TrustedPeople | Where-Object { $_.Subject -eq $CertName }
if (-not $Trusted) {
    Write-Host "Adding the certificate of $CertName to the trusted people of this computer."
    $CertFile = Join-Path $env:TEMP "$FSName.crt"
    Invoke-WebRequest -UseBasicParsing -Uri "$Site/$FSName.crt" -OutFile $CertFile
    Start-Process -Wait -Verb RunAs -FilePath powershell.exe -ArgumentList "-NoProfile", "-Command", "Import-Certificate -FilePath '$CertFile' -CertStoreLocation Cert:\LocalMachine\TrustedPeople | Out-Null"
    Remove-Item $CertFile
}

Write-Host "Installing $PackageName from $Site"
Add-AppxPackage -AppInstallerFile "$Site/$AppInstaller$Arch.appinstaller"

# BEGIN LAUNCH
start "shell:appsFolder\Example_0000000000000!Example"
# END LAUNCH
