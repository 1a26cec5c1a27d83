# pdnsd.sh start <listen ip> <dns1> <dns2> | stop: the DNS forwarder on port 8395, upstream over TCP
dir=$(dirname "$0")
pid=$dir/pdnsd.pid
case $1 in
start)
	cat > "$dir/pdnsd.conf" <<END
global {
	perm_cache = off;
	cache_dir = "$dir";
	server_ip = $2;
	server_port = 8395;
	query_method = tcp_only;
}
server {
	label = "upstream";
	ip = $3, $4;
	timeout = 10;
}
END
	"$dir/pdnsd" -c "$dir/pdnsd.conf" >/dev/null 2>&1 &
	echo $! > "$pid"
	;;
stop)
	[ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null
	rm -f "$pid"
	;;
esac
