/*
 * Runs named periodic jobs on coroutines; the sleeper does the waiting between runs.
 */
package social.tbone.platform.desktop

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

interface DesktopSleeper {
    /**
     * The scheduler waits only through this interface, so a replacement sleeper changes all its
     * timing.
     */
    suspend fun sleep(ms: Long)
}

class DesktopSystemSleeper : DesktopSleeper {
    override suspend fun sleep(ms: Long) = delay(ms)
}

/**
 * With SupervisorJob, a job that throws does not cancel the other jobs. An exception from block
 * still ends that job's own loop.
 */
class DesktopBackgroundScheduler(private val sleeper: DesktopSleeper = DesktopSystemSleeper()) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, Job>()
    private val counter = AtomicLong()

    fun schedulePeriodic(jobName: String, initialDelayMs: Long, periodMs: Long, block: suspend () -> Unit): String {
        // The counter suffix keeps ids unique when the same jobName is scheduled more than once.
        val id = "$jobName-${counter.incrementAndGet()}"
        jobs[id] = scope.launch {
            // The first run comes after initialDelayMs. After that, periodMs is counted from the
            // end of one run to the start of the next, so runs of one job never overlap.
            sleeper.sleep(initialDelayMs)
            while (isActive) {
                block()
                sleeper.sleep(periodMs)
            }
        }
        return id
    }

    /**
     * Jobs that have finished or failed stay in the map until cancel removes them, so they are
     * filtered out here.
     */
    fun activeJobIds(): List<String> = jobs.filterValues { it.isActive }.keys.toList()

    fun cancel(id: String) {
        jobs.remove(id)?.cancel()
    }

    fun shutdown() {
        jobs.clear()
        // Cancelling the scope stops every loop. The same scope is kept afterwards, so a job
        // launched into it later is cancelled before it runs.
        scope.cancel()
    }
}
