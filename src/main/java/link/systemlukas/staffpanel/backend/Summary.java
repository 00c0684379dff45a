package link.systemlukas.staffpanel.backend;

/** Server and staff overview shown by the panel. */
public record Summary(
        String serverName, int online, int maxPlayers,
        double tps, double mspt,
        int openReports, int myClaimed, int staffOnline,
        int activeBans, int activeMutes,
        boolean maintenance, int slowmode, boolean chatMuted,
        boolean staffMode, boolean vanished,
        boolean demo) {}
