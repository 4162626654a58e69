#!/usr/bin/env bash
# Brings up the readers and cards where no real reader is attached: pcscd (whose vsmartcard-vpcd
# driver gives the readers "Virtual PCD 00 00" and "Virtual PCD 00 01") and the stand-in card
# stubs/VirtualCard.java in each of them. What already runs is left as it is.
cd "$(dirname "$0")/.."
pgrep -x pcscd >/dev/null || pcscd
start() {
	log=/tmp/VirtualCard-$2.log
	if ! pgrep -f "VirtualCard.java $1 $2" >/dev/null; then
		: >"$log"
		nohup java stubs/VirtualCard.java "$1" "$2" >"$log" 2>&1 &
	fi
	for i in $(seq 60); do
		grep -q "card in the reader" "$log" 2>/dev/null && return
		sleep 0.5
	done
	echo "no $1 card in the reader at port $2: see $log" >&2
	return 1
}
start UltralightC 35963 && start Ultralight 35964
