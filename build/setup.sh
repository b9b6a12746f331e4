#!/bin/sh
# Installs what the resource build needs and Maven does not bring: Debian's aapt and the platform's framework-res.apk.
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] && exit 0
apt-get update && apt-get install -y aapt android-framework-res
