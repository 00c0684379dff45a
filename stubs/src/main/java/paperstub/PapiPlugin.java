// Stand-in for the PlaceholderAPI plugin: registered by the host with --placeholderapi; expansions register into the API's registry.
package paperstub;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Empty: unlike the real plugin, it registers no commands and loads no expansions.
 */
public final class PapiPlugin extends JavaPlugin {
}
