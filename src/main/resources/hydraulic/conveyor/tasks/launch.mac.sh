#!/bin/bash
# Downloads the app for this Mac, installs it into Applications and starts it. For apps that aren't notarized:
# run with `curl -sSL <site>/launch.mac | bash`. The site generator fills in the three values below.
set -euo pipefail

mac_amd64_zip_url=""
mac_aarch64_zip_url=""
app_name=""

url="$mac_amd64_zip_url"
if [[ "$(uname -m)" == "arm64" && -n "$mac_aarch64_zip_url" ]]; then
    url="$mac_aarch64_zip_url"
fi
if [[ -z "$url" ]]; then
    echo "There is no download of $app_name for this Mac." >&2
    exit 1
fi

tmp="$(mktemp -d)"
trap 'rm -rf "$tmp"' EXIT

echo "Downloading $app_name from $url"
curl --fail --location --progress-bar --output "$tmp/app.zip" "$url"
ditto -x -k "$tmp/app.zip" "$tmp/unpacked"

app="$(find "$tmp/unpacked" -maxdepth 1 -name '*.app' | head -n 1)"
if [[ -z "$app" ]]; then
    echo "The download holds no app." >&2
    exit 1
fi

dest="/Applications"
if [[ ! -w "$dest" ]]; then
    dest="$HOME/Applications"
    mkdir -p "$dest"
fi
target="$dest/$(basename "$app")"
rm -rf "$target"
mv "$app" "$target"
# The app isn't notarized, so Gatekeeper would refuse to open it while it carries the quarantine flag.
xattr -dr com.apple.quarantine "$target" 2>/dev/null || true

echo "Installed $app_name in $dest"
open "$target"
