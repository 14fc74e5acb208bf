#!/bin/sh
# Stand-in for the BitTorrent swarm: Debian's opentracker on 127.0.0.1:6969, serving only the torrents DIR/*.torrent,
# and one aria2c that seeds each of them from the files in DIR. Both end when this script is ended.
# Run: stubs/swarm.sh DIR
dir=$(cd "$1" && pwd)
# opentracker drops to user nobody before it reads its whitelist
whitelist=$(mktemp)
chmod 644 "$whitelist"
for torrent in "$dir"/*.torrent; do aria2c -S "$torrent" | sed -n 's/^Info Hash: //p'; done > "$whitelist"
opentracker -i 127.0.0.1 -p 6969 -P 6969 -w "$whitelist" &
tracker=$!
aria2c --dir="$dir" --check-integrity=true --seed-ratio=0.0 --enable-dht=false -Z -j 1000 "$dir"/*.torrent &
seeder=$!
trap 'kill $tracker $seeder; wait; rm -f "$whitelist"; exit' INT TERM
wait
