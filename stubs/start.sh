#!/bin/sh
# Starts the BridgePal PC stand-in (stubs/BridgePalPC.java). As root, it first routes the
# multicast group over loopback, so that no datagram leaves this machine.
set -e
ip link set lo multicast on
ip route replace 239.0.0.0/8 dev lo src 127.0.0.1
exec java "$(dirname "$0")/BridgePalPC.java" "${1:-uploads}"
