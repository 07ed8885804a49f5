/*
 * Measures whole-device CPU use from the first, aggregate line of /proc/stat, on a single-thread
 * scheduler that the constructor starts. Each sample compares the busy jiffies (user, nice,
 * system) and the total jiffies (busy plus idle and iowait) with the previous sample. The result
 * becomes the current percentage and is added to a running sum for the average. The sampler and
 * the getters are all synchronized, so readers see a consistent set of values.
 */
package app.core.calling;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Samples /proc/stat every second while scheduled and keeps the current and average CPU use in
 * percent. The frequency scale stays at 100 when the CPU frequency files cannot be read.
 */
public class CpuMonitor {
    public ScheduledExecutorService executor;
    public long lastBusy;
    public long lastTotal;
    public int current;
    public long sum;
    public int samples;
    public int frequencyScale = 100;

    public CpuMonitor(Context context) {
        scheduleUpdates();
    }

    /**
     * After a reset, the next sample only records a baseline, because lastTotal is 0.
     */
    public synchronized void reset() {
        lastBusy = 0;
        lastTotal = 0;
        current = 0;
        sum = 0;
        samples = 0;
    }

    public void scheduleUpdates() {
        // The null check stops a second call from starting another executor. The first sample runs
        // at once.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
            executor.scheduleAtFixedRate(this::sample, 0, 1000, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void sample() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String[] f = reader.readLine().trim().split("\\s+");
            long user = Long.parseLong(f[1]) + Long.parseLong(f[2]);
            long system = Long.parseLong(f[3]);
            long idle = Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0);
            long busy = user + system;
            long total = busy + idle;
            // The first sample, and any sample whose total did not grow, only sets the baseline,
            // which avoids dividing by zero. For example, if busy grew by 30 and total by 120,
            // current is 25.
            if (lastTotal != 0 && total > lastTotal) {
                current = (int) (100 * (busy - lastBusy) / (total - lastTotal));
                sum += current;
                samples++;
            }
            lastBusy = busy;
            lastTotal = total;
        } catch (Exception e) {
            // /proc/stat is not readable here; the values stay as they are
        }
    }

    public synchronized int getCpuUsageCurrent() {
        return current;
    }

    public synchronized int getCpuUsageAverage() {
        // This is the integer mean of all recorded percentages, and 0 until the first difference
        // is measured.
        return samples == 0 ? 0 : (int) (sum / samples);
    }

    public synchronized int getFrequencyScaleAverage() {
        return frequencyScale;
    }
}
