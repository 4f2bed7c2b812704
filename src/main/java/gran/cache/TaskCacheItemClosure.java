package gran.cache;

/**
 * Pomocna trieda viazana na TaskCacheItem.
 */
final class TaskCacheItemClosure {

    /**
     * The TaskCacheItem that created this holder. It is fixed at construction and never replaced.
     */
    final TaskCacheItem owner;

    TaskCacheItemClosure(TaskCacheItem taskCacheItem) {
        super();
        owner = taskCacheItem;
    }

}
