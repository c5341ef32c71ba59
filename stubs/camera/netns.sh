#!/bin/bash
# Runs the network camera stand-in (camera_server.py) as a test host on a private /24 of this machine:
# a network namespace joined to the host by a veth pair, the host side 10.213.7.1, the camera 10.213.7.2.
# The app is then given http://10.213.7.2/snapshot.jpg, http://10.213.7.2/stream.mjpg or rtsp://10.213.7.2/stream.
#   bash stubs/camera/netns.sh up     create the namespace and start the server (again, if already up)
#   bash stubs/camera/netns.sh down   stop the server and remove the namespace and the veth pair
# Needs root, iproute2 and python3. Extra arguments to "up" go to the server (e.g. --quality 75).
set -eu
PATH=$PATH:/usr/sbin:/sbin
NS=priviza-cam HOST_IF=pcam0 NS_IF=pcam1 HOST_IP=10.213.7.1 CAM_IP=10.213.7.2
HERE=$(cd "$(dirname "$0")" && pwd) RUN=/run/priviza-cam
down() {
  # Only the server this script started is stopped: the pid must still be camera_server.py.
  if [ -f $RUN/server.pid ]; then
    pid=$(cat $RUN/server.pid)
    if grep -qs camera_server.py /proc/"$pid"/cmdline; then kill "$pid"; fi
    rm -f $RUN/server.pid
  fi
  ip netns del $NS 2>/dev/null || true
  ip link del $HOST_IF 2>/dev/null || true
}
case "${1:-}" in
  up)
    shift; down; mkdir -p $RUN
    ip netns add $NS
    ip link add $HOST_IF type veth peer name $NS_IF
    ip link set $NS_IF netns $NS
    ip addr add $HOST_IP/24 dev $HOST_IF && ip link set $HOST_IF up
    ip -n $NS addr add $CAM_IP/24 dev $NS_IF && ip -n $NS link set $NS_IF up && ip -n $NS link set lo up
    ip netns exec $NS python3 "$HERE/camera_server.py" --host $CAM_IP "$@" >$RUN/server.log 2>&1 &
    echo $! >$RUN/server.pid
    for _ in $(seq 50); do
      if (exec 3<>/dev/tcp/$CAM_IP/554) 2>/dev/null && (exec 3<>/dev/tcp/$CAM_IP/80) 2>/dev/null; then exit 0; fi
      sleep 0.1
    done
    cat $RUN/server.log >&2; down; echo "camera stand-in did not start" >&2; exit 1 ;;
  down) down ;;
  *) echo "usage: $0 up [server options] | down" >&2; exit 2 ;;
esac
