#!/usr/bin/env bash
# Installs the Debian packages the runs and tests need and points the host names the code names
# at this machine. Run as root; running it again changes nothing.
set -euo pipefail

packages="iputils-ping tinyproxy redis-server redis-sentinel"
missing=""
for p in $packages; do
  dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"
done
if [ -n "$missing" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing
fi

for name in upload1.example upload2.example preprod.example preprod1.example preprod2.example \
            upload.attachments.example local.salesforce.com; do
  grep -qE "^127\.0\.0\.1[[:space:]]+$name\$" /etc/hosts || echo "127.0.0.1 $name" >> /etc/hosts
done
