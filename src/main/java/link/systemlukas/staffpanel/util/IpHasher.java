/*
 * Hashes addresses with HMAC-SHA256 keyed by the configured salt and keeps the first 16 bytes as
 * 32 hex characters, so equal inputs under the same salt always map to the same id.
 */
package link.systemlukas.staffpanel.util;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns player IPs into short, stable, non-reversible identifiers (a salted HMAC), without keeping the raw
 * address.
 */
public final class IpHasher {

    private final SecretKeySpec key;

    public IpHasher(String salt) {
        this.key = new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
    }

    /** IPv6 is aggregated to its /64 prefix. */
    public String hash(InetAddress address) {
        byte[] raw = address.getAddress();
        // A 16-byte IPv6 address is cut to its first 8 bytes, so addresses sharing a /64 hash
        // alike; 4-byte IPv4 addresses are hashed whole.
        if (raw.length == 16) {
            raw = new byte[8];
            System.arraycopy(address.getAddress(), 0, raw, 0, 8);
        }
        return hash(raw);
    }

    public String hash(byte[] normalised) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            return HexFormat.of().formatHex(mac.doFinal(normalised), 0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }
}
