package kpn.soft.dev.kpntunnel.cores;

import java.util.ArrayList;
import java.util.List;

class RouteTable {
	
	private final List<Route> entries = new ArrayList<>();
	
	/** A longer prefix overrides the shorter ones that hold it; of equal ones, the last added. */
	void add(IpPrefix prefix, boolean include) {
		entries.add(new Route(prefix, include));
	}
	
	/** The fewest routes that cover exactly the included addresses. */
	List<Route> getRoutes() {
		List<Route> routes = new ArrayList<>();
		collect(new Route(0, 0, true), routes);
		return routes;
	}
	
	/** Adds the range when the entry that decides it includes it; splits it in halves while an entry lies inside. */
	private void collect(Route range, List<Route> routes) {
		Route decider = null;
		for (Route entry : entries) {
			if (entry.contains(range)) {
				// Among the entries that cover the range the longest wins, and >= lets a later
				// equal one replace an earlier one.
				if (decider == null || entry.prefixLength >= decider.prefixLength) {
					decider = entry;
				}
			} else if (range.contains(entry)) {
				int size = routes.size();
				int length = range.prefixLength + 1;
				collect(new Route(range.address, length, true), routes);
				collect(new Route(range.address | 1 << 32 - length, length, true), routes);
				// both halves whole: the range itself is the one route
				if (routes.size() == size + 2 && routes.get(size).prefixLength == length && routes.get(size + 1).prefixLength == length) {
					routes.subList(size, size + 2).clear();
					routes.add(range);
				}
				return;
			}
		}
		// A range that no entry covers is left out, as if excluded.
		if (decider != null && decider.include) {
			routes.add(range);
		}
	}
	
}
