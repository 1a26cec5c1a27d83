# redsocks.sh start <socks port> | stop: the transparent proxy that the iptables rules redirect to
dir=$(dirname "$0")
pid=$dir/redsocks.pid
case $1 in
start)
	cat > "$dir/redsocks.conf" <<END
base {
	log_debug = off;
	log_info = off;
	daemon = off;
	redirector = iptables;
}
redsocks {
	local_ip = 127.0.0.1;
	local_port = 8394;
	ip = 127.0.0.1;
	port = $2;
	type = socks5;
}
END
	"$dir/redsocks" -c "$dir/redsocks.conf" >/dev/null 2>&1 &
	echo $! > "$pid"
	;;
stop)
	[ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null
	rm -f "$pid"
	;;
esac
