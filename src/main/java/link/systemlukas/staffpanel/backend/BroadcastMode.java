package link.systemlukas.staffpanel.backend;

/** How a broadcast is delivered. */
public enum BroadcastMode { CHAT, TITLE, ACTIONBAR }
