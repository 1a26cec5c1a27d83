/*
 * Parses a dotted IPv4 address into an int and masks it to its prefix length.
 */
package kpn.soft.dev.kpntunnel.cores;

/** An IPv4 network, its address held as a 32-bit value with the host bits cleared. */
class IpPrefix {
	
	final int address;
	final int prefixLength;
	
	IpPrefix(String address, int prefixLength) {
		int value = 0;
		for (String part : address.split("\\.")) {
			value = value << 8 | Integer.parseInt(part);
		}
		this.address = value & mask(prefixLength);
		this.prefixLength = prefixLength;
	}
	
	/**
	 * Shifted as a long so that a length of 0 gives 0, 24 gives 0xFFFFFF00 and 32 gives all ones.
	 */
	static int mask(int prefixLength) {
		return (int) (-1L << 32 - prefixLength);
	}
	
}
