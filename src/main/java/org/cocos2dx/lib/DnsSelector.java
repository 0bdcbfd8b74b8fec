/*
 * Resolves hosts with the system resolver and reorders the addresses to alternate IPv4 and IPv6,
 * IPv4 first. Each family keeps its own order.
 */
package org.cocos2dx.lib;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import okhttp3.Dns;

public class DnsSelector implements Dns {
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);
        Deque<InetAddress> v4 = new ArrayDeque<>();
        Deque<InetAddress> v6 = new ArrayDeque<>();
        List<InetAddress> result = new ArrayList<>();
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) {
                v4.add(address);
            } else {
                v6.add(address);
            }
        }
        // Even positions prefer IPv4 and odd positions IPv6, falling back to the other family. For
        // example, [v6a, v6b, v4a] becomes [v4a, v6a, v6b]. Each step pops from a non-empty deque,
        // so the result has as many entries as the lookup returned.
        for (int i = 0; i < addresses.size(); i++) {
            if (i % 2 == 0) {
                if (v4.size() != 0) {
                    result.add(v4.pop());
                } else {
                    result.add(v6.pop());
                }
            } else {
                if (v6.size() != 0) {
                    result.add(v6.pop());
                } else
                {
                    result.add(v4.pop());
                }
            }
        }
        return result;
    }
}
