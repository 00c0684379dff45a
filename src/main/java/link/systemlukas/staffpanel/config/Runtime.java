/*
 * Pairs the loaded settings with the message set used alongside them.
 */
package link.systemlukas.staffpanel.config;

import link.systemlukas.staffpanel.util.Messages;

public record Runtime(Settings settings, Messages messages) {}
