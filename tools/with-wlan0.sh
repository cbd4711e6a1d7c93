#!/usr/bin/env bash
# Runs a command with a test-only wlan0 (the interface the mDNS searcher looks at): one end of a
# veth pair whose other end sits in a network namespace of its own, on 10.77.0.0/24. Needs root.
set -eu
ns=new-line-peer
if ip link show wlan0 >/dev/null 2>&1; then
  echo "wlan0 already exists; the tests need a test-only one" >&2
  exit 1
fi
cleanup() {
  ip link del wlan0 2>/dev/null || true
  ip netns del "$ns" 2>/dev/null || true
}
trap cleanup EXIT
ip netns add "$ns"
ip link add wlan0 type veth peer name wlan0-peer
ip link set wlan0-peer netns "$ns"
ip addr add 10.77.0.1/24 dev wlan0
ip link set wlan0 up multicast on
ip netns exec "$ns" ip addr add 10.77.0.2/24 dev wlan0-peer
ip netns exec "$ns" ip link set wlan0-peer up
"$@"
