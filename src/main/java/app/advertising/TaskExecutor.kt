/*
 * Keeps one process-wide queue of Runnables and runs at most MAX_RUNNING of them at a time, each
 * on a new Thread. enqueue adds a task and starts one if a slot is free. complete, which tasks
 * call when they finish, frees a slot and starts the next task. Both lists are guarded by the
 * pendingTasks lock.
 */
package app.advertising

class TaskExecutor {
    companion object {
        /**
         * Volatile plus the double-checked lock in the getter ensures a single lazily created
         * instance is seen by all threads.
         */
        @Volatile private var sharedInstance: TaskExecutor? = null
        @JvmStatic
        val instance: TaskExecutor
            get() {
                if (sharedInstance == null) {
                    synchronized(this) {
                        if (sharedInstance == null)
                            sharedInstance = TaskExecutor()
                    }
                }
                return sharedInstance!!
            }
    }

    /**
     * With five tasks running, a sixth waits in pendingTasks until one of them calls complete.
     */
    private val MAX_RUNNING = 5

    private val pendingTasks: ArrayList<Runnable>
    private val runningTasks: ArrayList<Runnable>

    private constructor() {
        runningTasks = ArrayList()
        pendingTasks = ArrayList()
    }

    /**
     * Tasks start in FIFO order from index 0. Callers already hold the pendingTasks lock, and
     * re-entering it here is allowed because monitors are reentrant.
     */
    private fun startNext() {
        try {
            synchronized(pendingTasks) {
                if (!pendingTasks.isEmpty()) {
                    val task = pendingTasks[0]
                    pendingTasks.removeAt(0)
                    runningTasks.add(task)
                    Thread(task).start()
                }
            }
        } catch (e: Exception) {
        }

    }

    fun enqueue(task: Runnable) {
        synchronized(pendingTasks) {
            pendingTasks.add(task)
            if (runningTasks.size < MAX_RUNNING)
                startNext()
        }
    }

    fun complete(task: Runnable) {
        synchronized(pendingTasks) {
            // Removal is by equality, and startNext then starts at most one waiting task.
            runningTasks.remove(task)
            startNext()
        }
    }
}
