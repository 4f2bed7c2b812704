package gran.cache;

/**
 * Pomocna trieda viazana na TaskCacheItem.
 */
final class TaskCacheItemHolder {

    /**
     * The TaskCacheItem that created this holder. It is fixed at construction and never replaced.
     */
    final TaskCacheItem owner;

    /**
     * Keeps only a link back to the owning TaskCacheItem.
     */
    TaskCacheItemHolder(TaskCacheItem taskCacheItem) {
        super();
        owner = taskCacheItem;
    }

}
