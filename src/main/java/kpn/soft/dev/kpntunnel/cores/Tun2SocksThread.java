package kpn.soft.dev.kpntunnel.cores;

import android.net.VpnService;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.util.AppUtils;
import kpn.soft.dev.kpntunnel.util.Logger;

class Tun2SocksThread extends Thread {
	
	final Tun2SocksService service;
	
	Tun2SocksThread(Tun2SocksService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		try {
			TunAddressProvider addressProvider = new TunAddressProvider();
			RouteTable routeTable = new RouteTable();
			
			String proxyIpAddress = VpnPolicy.getProxyIpAddress();
			// With no proxy address, nothing is built and the thread just ends.
			if (proxyIpAddress != null) {
				String address = addressProvider.getAddress();
				String router = addressProvider.getRouter();
				int prefix = addressProvider.getPrefix();
				// Builder is an inner class of VpnService, so it has to be created from the
				// service instance.
				VpnService.Builder builder = service.new Builder();
				builder.setSession("Rocket VPN");
				builder.setMtu(service.mtu);
				builder.addAddress(address, prefix);
				
				routeTable.add(new IpPrefix("0.0.0.0", 0), true);
				routeTable.add(new IpPrefix(proxyIpAddress, 32), false);
				routeTable.add(new IpPrefix("10.0.0.0", 8), false);
				routeTable.add(new IpPrefix("192.168.0.0", 16), false);
				routeTable.add(new IpPrefix("172.16.0.0", 12), false);
					
				// The family and per-app settings need Lollipop. With custom DNS on, no
				// allowed-apps list is set, so every app, this one included, uses the tunnel.
				if (AppUtils.isLollipop) {
					service.allowFamilies(builder);
					if (!App.isCustomDnsEnabled()) {
						service.addAllowedApps(builder);
					}
				}
				
				if (App.isCustomDnsEnabled()) {
					builder.addDnsServer(App.getPrimaryDns());
					builder.addDnsServer(App.getSecondaryDns());
	
					routeTable.add(new IpPrefix(App.getPrimaryDns(), 32), true);
					routeTable.add(new IpPrefix(App.getSecondaryDns(), 32), true);
					Logger.log("Custom DNS", "Primary DNS : " + App.getPrimaryDns() + "\n" + 
											"Secondary DNS : " + App.getSecondaryDns());
				} else {
					if (App.isDnsForwardEnabled()) {
						builder.addDnsServer("8.8.8.8");
						builder.addDnsServer("8.8.4.4");
						
						routeTable.add(new IpPrefix("8.8.8.8", 32), true);
						routeTable.add(new IpPrefix("8.8.4.4", 32), true);
					}
				}
				Route multicastLocalAddress = new Route(new IpPrefix("224.0.0.0",3), true);
				
				for (Route route : routeTable.getRoutes()) {
					try {
						if (!multicastLocalAddress.contains(route)) {
							builder.addRoute(route.getAddress(), route.prefixLength);
						}
					} catch(Exception e) {
						Logger.log("VPN Service", "Get ipv4 address error, " + e.getMessage());
					}
				}
				
				String udpgwPort = App.getUdpgwPort();
				String dnsgwServer = (App.isDnsForwardEnabled())? address + ":8395" : "0.0.0.0:0";
				String udpgwServer = dnsgwServer;
				if (!udpgwPort.equals("")) {
					Logger.log("UDPGW", "Port : " + udpgwPort);
					udpgwServer = "127.0.0.1:" + udpgwPort;
				}
					
				builder.setConfigureIntent( AppUtils.getContentIntent(service) );
				// establish returns null when the app is not prepared as the VPN or its permission
				// has been revoked.
				service.tunInterface = builder.establish();
				
				if (service.tunInterface != null) {
					Logger.log("Vpn Service", "Tun2Socks started");
					
					StateReporter.setState(5);
					Tun2Socks.Start(service.tunInterface, service.mtu, router, "255.255.255.0", 			
							"127.0.0.1:" + App.getSocksPort(), udpgwServer, dnsgwServer, true);
					
					Logger.log("Vpn Service", "Tun2Socks stoped");
				} else {
					Logger.log("Vpn Service", "Building vpn interface failed. reboot this device required");
				}
			}
		} catch (Exception e) {
			Logger.log("Vpn Service", e.getMessage() );
		}
		interrupt();
	}
	
}
