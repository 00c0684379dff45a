/*
 * Checks that IpHasher reduces an IPv6 address to its first 64 bits, so hosts in one /64 share a
 * hash, while an IPv4 address is hashed over all four bytes; a hash is 32 lowercase hex digits,
 * matches between the byte-array and InetAddress forms, and changes with the salt.
 */
package link.systemlukas.staffpanel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class IpHasherTest {

    /**
     * net lands in byte 7, inside the first 64 bits, and host in byte 15, outside them, so only a
     * change of net should change the hash.
     */
    private static InetAddress v6(int net, int host) throws Exception {
        byte[] b = new byte[16];
        b[0] = 0x20;
        b[1] = 0x01;
        b[7] = (byte) net;
        b[15] = (byte) host;
        return InetAddress.getByAddress(b);
    }

    @Test
    void ipv6IsAggregatedToItsSlash64AndIpv4HashedWhole() throws Exception {
        IpHasher h = new IpHasher("salt");
        String a = h.hash(v6(1, 1));
        assertTrue(a.matches("[0-9a-f]{32}"), a);
        assertEquals(a, h.hash(v6(1, 200)));
        assertNotEquals(a, h.hash(v6(2, 1)));

        byte[] v4 = {10, 0, 0, 7};
        String four = h.hash(InetAddress.getByAddress(v4));
        assertEquals(h.hash(v4), four);
        assertNotEquals(four, h.hash(InetAddress.getByAddress(new byte[] {10, 0, 0, 8})));
        assertNotEquals(four, new IpHasher("other").hash(v4), "the salt keys the hash");
    }
}
