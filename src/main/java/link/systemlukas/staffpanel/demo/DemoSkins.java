package link.systemlukas.staffpanel.demo;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import link.systemlukas.staffpanel.util.Items;

/**
 * Skins for the sandbox characters. Builds base64 texture payloads from bundled texture hashes,
 * so the demo's heads render without live profile lookups.
 */
final class DemoSkins {
    private DemoSkins() {}

    // SKIN texture hashes (http://textures.minecraft.net/texture/<hash>).
    private static final String[] HASHES = {
        "7fd9ba42a7c81eeea22f1524271ae85a8e045ce0af5a6ae16c6406ae917e68b5",
        "50c410fad8d9d8825ad56b0e443e2777a6b46bfa20dacd1d2f55edc71fbeb06d",
        "de377831c4fc89286cff1e5baeb24952b941dd3e0d8e4f0937f922fa088ab792",
        "71cf0793a772b2168cb73daa4b0c08ec0a817ab96ac426a8dc5f793a9ee45dd6",
        "eafcf443b5b51b7352688964da46fdb330d057c403dc8d2c67e3c7169adc6347",
        "a5e946408d1819e2a02f5b2311969cb840a2ce55f685f9e68d89cb140e96a76d",
    };

    static PlayerProfile profile(UUID id, String name, int skin) {
        // Texture property JSON; its Base64 form is the value a profile's "textures" property
        // carries.
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/"
                + HASHES[Math.floorMod(skin, HASHES.length)] + "\"}}}";
        String value = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        return Items.texturedProfile(id, name, value, null);
    }
}
