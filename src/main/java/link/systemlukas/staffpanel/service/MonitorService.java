package link.systemlukas.staffpanel.service;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import link.systemlukas.staffpanel.logic.Records;
import link.systemlukas.staffpanel.util.Sched;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;

/**
 * MSPT/TPS sampler. On Paper it averages the recent tick times and collects per-world stats;
 * on Folia there is no global tick, so neither is read there.
 * Holds a bounded history of samples, and a lag-source scan that runs as a global-region task.
 */
public final class MonitorService {

    private final Sched sched;
    private final Supplier<link.systemlukas.staffpanel.config.Runtime> runtime;
    /**
     * Guarded by synchronizing on the deque itself.
     */
    private final Deque<Records.MonitorSample> samples = new ArrayDeque<>();
    private final boolean folia = Sched.isFolia();
    // Sampled and read from different threads; the deque is the only guarded state.
    private volatile double tps = 20.0;
    private volatile double mspt = 0.0;
    private volatile List<Records.WorldStat> worlds = List.of();
    private ScheduledTask task;
    // Lag-source scan cache. Never touched from the sampling path.
    private volatile long lagScanAt;
    private volatile List<Records.LagChunk> lagCache = List.of();

    public MonitorService(Sched sched, Supplier<link.systemlukas.staffpanel.config.Runtime> runtime) {
        this.sched = sched;
        this.runtime = runtime;
    }

    public void start() {
        // Seconds to ticks with a floor of 1 s, e.g. 5 gives 100 ticks and 0 gives 20. The first
        // sample runs after 20 ticks.
        long period = Math.max(1, runtime.get().settings().sampleSeconds) * 20L;
        task = sched.globalTimer(this::sample, 20L, period);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
        }
    }

    private void sample() {
        double sampleMspt = 0;
        double sampleTps = 20.0;
        if (!folia) {
            try {
                long[] times = Bukkit.getTickTimes(); // recent tick durations, ns
                if (times.length > 0) {
                    long sum = 0;
                    for (long t : times) {
                        sum += t;
                    }
                    // Mean nanoseconds to milliseconds, e.g. a sum of 1,000,000,000 over 100 ticks
                    // is 10.0 ms.
                    sampleMspt = (double) sum / times.length / 1e6;
                    // MSPT is floored at 50 before inverting, so 10 ms gives 20.0 TPS and 80 ms
                    // gives 12.5.
                    sampleTps = Math.min(20.0, 1000.0 / Math.max(50.0, sampleMspt));
                }
            } catch (RuntimeException | LinkageError e) { // tick times unavailable: fall back to getTPS
                // Uses the first entry of getTPS, the 1-minute average. MSPT stays 0 on this path.
                sampleTps = Math.min(20.0, Bukkit.getTPS()[0]);
            }
        }
        // World stats are only collected outside Folia.
        List<Records.WorldStat> ws = new ArrayList<>();
        if (!folia) {
            for (World w : Bukkit.getWorlds()) {
                ws.add(new Records.WorldStat(w.getName(), w.getEnvironment().name(), w.getChunkCount(),
                        w.getEntityCount(), w.getTileEntityCount(), w.getPlayerCount()));
            }
        }
        // Each field is published separately, so a reader may see tps from one sample and mspt
        // from the previous one.
        tps = sampleTps;
        mspt = sampleMspt;
        worlds = ws;
        // The cap is read on every sample, so lowering the setting trims the oldest entries on the
        // next run.
        int cap = runtime.get().settings().historySamples;
        synchronized (samples) {
            samples.addLast(new Records.MonitorSample(System.currentTimeMillis(), sampleTps, sampleMspt));
            while (samples.size() > cap) {
                samples.removeFirst();
            }
        }
    }

    public Records.MonitorSnapshot snapshot() {
        List<Records.MonitorSample> copy;
        synchronized (samples) {
            // Copied under the lock so callers can iterate without holding it.
            copy = new ArrayList<>(samples);
        }
        // java.lang.Runtime, not the config Runtime the suppliers refer to by full name.
        Runtime rt = Runtime.getRuntime();
        // Bytes shifted right by 20 give MiB, e.g. 2,147,483,648 becomes 2048.
        long used = (rt.totalMemory() - rt.freeMemory()) >> 20;
        Records.Memory mem = new Records.Memory(used, rt.totalMemory() >> 20, rt.maxMemory() >> 20);
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
        return new Records.MonitorSnapshot(copy, tps, mspt, mem, worlds, Bukkit.getOnlinePlayers().size(),
                uptime, folia);
    }

    public double tps() {
        return tps;
    }

    public double mspt() {
        return mspt;
    }

    /**
     * Rank loaded chunks by entity+tile-entity count. Keeps the top 40, cached for 5s.
     * Entity/tile-entity reads are region API, so the scan runs as a global-region task.
     * <p>Cache is keyed only by time — {@code limit} past 40 caps at 40 candidates.
     */
    public CompletableFuture<List<Records.LagChunk>> lagChunks(int limit) {
        if (folia) { // no global view exists on Folia
            return CompletableFuture.completedFuture(List.of());
        }
        // lagScanAt starts at 0, so the first call always scans. Calls made while a scan is still
        // running start their own scan.
        if (System.currentTimeMillis() - lagScanAt < 5_000) {
            return CompletableFuture.completedFuture(lagCache.stream().limit(limit).toList());
        }
        CompletableFuture<List<Records.LagChunk>> f = new CompletableFuture<>();
        sched.global(() -> {
            try {
                List<Records.LagChunk> all = new ArrayList<>();
                for (World w : Bukkit.getWorlds()) {
                    for (Chunk c : w.getLoadedChunks()) {
                        int e = c.getEntities().length;
                        int t = c.getTileEntities(false).length;
                        // Chunks with no entities and no tile entities are never ranked.
                        if (e + t > 0) {
                            all.add(new Records.LagChunk(w.getName(), c.getX(), c.getZ(), e, t));
                        }
                    }
                }
                all.sort(Comparator.comparingInt(Records.LagChunk::score).reversed());
                // Copied out of the subList so the cache does not keep the full list alive. The
                // cache is written before the timestamp, so a caller that sees a fresh time also
                // sees the new list.
                lagCache = all.size() > 40 ? new ArrayList<>(all.subList(0, 40)) : all;
                lagScanAt = System.currentTimeMillis();
                f.complete(lagCache.stream().limit(limit).toList());
            } catch (RuntimeException ex) {
                // Cache and timestamp stay unchanged on failure, so the next call scans again.
                f.completeExceptionally(ex);
            }
        });
        return f;
    }
}
