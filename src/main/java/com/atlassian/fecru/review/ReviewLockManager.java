package com.atlassian.fecru.review;

import com.atlassian.fisheye.RuntimeWrappedException;
import com.evbevex.crucible.model.Review;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lets one thread at a time change the content of a review.
 */
public class ReviewLockManager {
    /**
     * One lock per review id, made on first use and kept afterwards.
     */
    private final ConcurrentMap<Integer, ReentrantLock> locks = new ConcurrentHashMap<Integer, ReentrantLock>();

    /**
     * Runs the work holding the review's lock; a checked exception of it comes out wrapped in a
     * {@link RuntimeWrappedException}.
     */
    public <T> T withReviewLock(Review review, Callable<T> work) {
        // computeIfAbsent is atomic, so two threads on the same review always get the same lock.
        // The review id must not be null, because the map takes no null key.
        ReentrantLock lock = locks.computeIfAbsent(review.getId(), id -> new ReentrantLock());
        // Reentrant, so work that takes the same review's lock again in the same thread does not
        // block.
        lock.lock();
        try {
            return work.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        } finally {
            lock.unlock();
        }
    }
}
