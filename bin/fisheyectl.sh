#!/usr/bin/env bash
# fisheyectl.sh start|run|stop|restore|svnrules [ARGS]
#   start     starts the server in the background (output in $FISHEYE_INST/var/log/fisheye.out)
#   run       starts the server in the foreground
#   stop      stops the server started with start
#   restore   restores a backup (fisheyectl.sh restore -h)
#   svnrules  checks an SVN repository's symbolic rules (fisheyectl.sh svnrules -h)
# FISHEYE_INST is the instance folder holding config.xml; FISHEYE_OPTS are passed to java (e.g. -Dfisheye.pipeline.threads=8).
set -e
FISHEYE_HOME=$(cd "$(dirname "$0")/.." && pwd)
FISHEYE_INST=${FISHEYE_INST:-$FISHEYE_HOME}
if [ ! -f "$FISHEYE_HOME/target/classpath.txt" ]; then
    echo "Build first: (cd $FISHEYE_HOME && mvn -B -DskipTests package)" >&2
    exit 1
fi
CP="$FISHEYE_HOME/target/classes:$(cat "$FISHEYE_HOME/target/classpath.txt"):$FISHEYE_INST/lib/*"
JAVA_ARGS=(--add-opens java.base/java.lang=ALL-UNNAMED -Dfisheye.home="$FISHEYE_HOME" -Dfisheye.inst="$FISHEYE_INST" $FISHEYE_OPTS -cp "$CP")
PIDFILE="$FISHEYE_INST/var/fisheye.pid"

cmd=${1:-}
[ $# -gt 0 ] && shift
case "$cmd" in
    start)
        if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
            echo "Server is already running (pid $(cat "$PIDFILE"))" >&2
            exit 1
        fi
        mkdir -p "$FISHEYE_INST/var/log"
        nohup java "${JAVA_ARGS[@]}" com.evbevex.fisheye.ctl.Run "$@" >> "$FISHEYE_INST/var/log/fisheye.out" 2>&1 &
        echo $! > "$PIDFILE"
        echo "Server is starting; output in $FISHEYE_INST/var/log/fisheye.out"
        ;;
    run)
        exec java "${JAVA_ARGS[@]}" com.evbevex.fisheye.ctl.Run "$@"
        ;;
    stop)
        [ -f "$PIDFILE" ] && kill "$(cat "$PIDFILE")" 2>/dev/null && rm -f "$PIDFILE" && echo "Server stopped" || echo "Server is not running"
        ;;
    restore)
        exec java "${JAVA_ARGS[@]}" com.evbevex.fisheye.ctl.Restore "$@"
        ;;
    svnrules)
        exec java "${JAVA_ARGS[@]}" com.evbevex.fisheye.ctl.VerifySvnSymbolicRules "$@"
        ;;
    *)
        sed -n '2,8p' "$0" | sed 's/^# \{0,1\}//' >&2
        exit 1
        ;;
esac
