#!/usr/bin/env bash
# Builds the library and runs all its tests: installs Debian's aapt and framework resources
# when missing, then `mvn verify` (not -q: Surefire's "Tests run:" summary must show).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null 2>&1 || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q
  apt-get install -y -q --no-install-recommends aapt android-framework-res
fi
exec mvn -B -ntp verify "$@"
