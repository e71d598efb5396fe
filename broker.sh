#!/usr/bin/env bash
# Starts the OpenMQ broker that the build unpacks into target/ on localhost:7676,
# or stops it by its process id: bash broker.sh start|stop
cd "$(dirname "$0")"
pid=target/broker.pid
if [ "$1" = stop ]; then
    pkill -P "$(cat $pid)"
    kill "$(cat $pid)"
    tail --pid="$(cat $pid)" -f /dev/null
    rm -f $pid
    exit 0
fi
mvn -q -B generate-resources || exit 1
bash target/mq/bin/imqbrokerd -port 7676 -varhome "$PWD/target/mqvar" > target/broker.log 2>&1 &
echo $! > $pid
for i in $(seq 120); do
    grep -q 'Broker "imqbroker@.*:7676" ready' target/broker.log && exit 0
    sleep 1
done
cat target/broker.log
exit 1
