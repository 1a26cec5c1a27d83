/*
 * An IPv4 range with an include or exclude mark, used both for RouteTable's entries and for the
 * ranges it returns.
 */
package kpn.soft.dev.kpntunnel.cores;

class Route {
	
	final int address;
	public int prefixLength;
	final boolean include;
	
	Route(IpPrefix prefix, boolean include) {
		this(prefix.address, prefix.prefixLength, include);
	}
	
	Route(int address, int prefixLength, boolean include) {
		this.address = address;
		this.prefixLength = prefixLength;
		this.include = include;
	}
	
	String getAddress() {
		// Bytes from high to low; the top one uses >>> so it stays positive, e.g. 0xC0A80000 gives
		// 192.168.0.0.
		return (address >>> 24) + "." + (address >> 16 & 255) + "." + (address >> 8 & 255) + "." + (address & 255);
	}
	
	/** Whether the other route lies wholly inside this one. */
	boolean contains(Route other) {
		return other.prefixLength >= prefixLength && (other.address & IpPrefix.mask(prefixLength)) == address;
	}
	
}
