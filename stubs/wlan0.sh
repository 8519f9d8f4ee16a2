#!/usr/bin/env bash
# Stand-in for the device's Wi-Fi interface: runs the given command in a network namespace of its own that holds
# a `wlan0` (one end of a veth pair) and loopback, so client info reads a MAC and every connection stays on this machine.
exec unshare -n bash -c 'ip link set lo up && ip link add wlan0 type veth peer name wlan0-peer &&
  ip link set wlan0 address 02:64:6f:72:73:61 && ip link set wlan0 up &&
  ip addr add 169.254.77.2/16 dev wlan0 && exec "$@"' wlan0 "$@"
