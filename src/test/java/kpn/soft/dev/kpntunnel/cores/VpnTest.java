/*
 * Tests Tun2SocksService with a shadow VpnService.Builder that records addresses, routes and DNS
 * servers in static lists and returns /dev/null as the tunnel descriptor, and tests RouteTable's
 * splitting of address ranges. covered asks whether any recorded route contains a single address,
 * and await polls the Logger output for a line.
 */
package kpn.soft.dev.kpntunnel.cores;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.*;

import kpn.soft.dev.kpntunnel.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTest.DeviceBuilder.class)
public class VpnTest {

	/**
	 * Vector's synchronized methods let the service's calls and the test's polling share these
	 * lists.
	 */
	static List<String> addresses = new Vector<>(), dns = new Vector<>(), log = new Vector<>();
	static List<Route> routes = new Vector<>();

	@Implements(VpnService.Builder.class)
	public static class DeviceBuilder {
		/**
		 * The real builder, returned so the service's chained calls keep working.
		 */
		@RealObject VpnService.Builder b;

		@Implementation protected VpnService.Builder addAddress(String a, int p) { addresses.add(a + "/" + p); return b; }

		/**
		 * Every route passed to addRoute is recorded as included.
		 */
		@Implementation protected VpnService.Builder addRoute(String a, int p) { routes.add(new Route(new IpPrefix(a, p), true)); return b; }

		@Implementation protected VpnService.Builder addDnsServer(String a) { dns.add(a); return b; }

		/**
		 * A read-only /dev/null descriptor is enough for establish to succeed without a device.
		 */
		@Implementation protected ParcelFileDescriptor establish() throws Exception {
			return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	static boolean covered(String a) {
		// Checks the address as a /32 against every recorded route.
		return routes.stream().anyMatch(r -> r.contains(new Route(new IpPrefix(a, 32), true)));
	}

	static void await(String line) throws Exception {
		// Polls up to 100 rounds of 50 ms, about 5 s, and the assert message names the missing
		// line.
		for (int i = 0; i < 100 && !log.contains(line); i++) Thread.sleep(50);
		assertTrue(line, log.contains(line));
	}

	@Test
	public void startAndStop() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ssh_host", "127.0.0.1").putBoolean("custom_dns", true)
				.putString("primary_dns", "1.1.1.1").putString("secondary_dns", "1.0.0.1").commit();
		// A null prepare result means the service may start without asking the user.
		ShadowVpnService.setPrepareResult(null);
		Logger.setSink(log::add);
		Tun2SocksService service = Robolectric.buildService(Tun2SocksService.class, new Intent("START_VPN_SERVICE"))
				.create().startCommand(0, 1).get();
		await("Vpn Service: Tun2Socks started");
		assertEquals(List.of(new TunAddressProvider().getAddress() + "/24"), addresses);
		assertEquals(List.of("1.1.1.1", "1.0.0.1"), dns);
		for (String a : "127.0.0.1 10.1.2.3 172.20.0.1 192.168.5.5 224.0.0.1 255.255.255.255".split(" "))
			assertFalse(a, covered(a));
		for (String a : "0.0.0.0 1.1.1.1 1.0.0.1 127.0.0.2 172.32.0.1 223.255.255.255".split(" "))
			assertTrue(a, covered(a));
		// Sent straight to the running service as a second start command, id 2.
		service.onStartCommand(new Intent("STOP_VPN_SERVICE"), 0, 2);
		await("Vpn Service: Tun2Socks stoped");
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	static String routes(RouteTable table) {
		String s = "";
		// Lists each route as address/prefix followed by a space.
		for (Route r : table.getRoutes()) s += r.getAddress() + "/" + r.prefixLength + " ";
		return s;
	}

	@Test
	public void routeTable() {
		RouteTable table = new RouteTable();
		table.add(new IpPrefix("0.0.0.0", 0), true);
		table.add(new IpPrefix("10.0.0.0", 8), false);
		String rest = "0.0.0.0/5 8.0.0.0/7 11.0.0.0/8 12.0.0.0/6 16.0.0.0/4 32.0.0.0/3 64.0.0.0/2 128.0.0.0/1 ";
		assertEquals(rest, routes(table));
		// an included /32 in an excluded range comes back; one in an included range adds no route
		table.add(new IpPrefix("10.1.2.3", 32), true);
		table.add(new IpPrefix("1.1.1.1", 32), true);
		assertEquals(rest.replace("11.", "10.1.2.3/32 11."), routes(table));
	}
}
