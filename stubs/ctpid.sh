# STAND-IN for ctpid.sh of the tunnel client: prints the pid of the running tunnel stand-in
# (stubs/AvConnect), nothing when none runs.
pidfile=/var/run/Renrivio/AvConnect.pid
[ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null && cat "$pidfile"
exit 0
