/*
 * Keeps up to 100 spare Rect objects in one lazily created instance, so drawing code can borrow
 * and return them instead of allocating new ones.
 */
package com.beldarix.read;

import android.graphics.Rect;

import java.util.Stack;

public class RectObjectPool {

    private Byte lock = 0;

    private Stack<Rect> rects = new Stack<Rect>();

    private int maxSize;

    private static RectObjectPool instance = null;

    private RectObjectPool(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * A borrowed Rect is emptied before reuse, and an empty pool yields a new one.
     */
    public static Rect obtain() {
        if (instance == null) {
            instance = new RectObjectPool(100);
        }
        synchronized (instance.lock) {
            if (instance.rects.size() > 0) {
                Rect result = instance.rects.pop();
                result.setEmpty();
                return result;
            }
        }
        return new Rect();
    }

    public synchronized static void recycle(Rect rect) {
        if (instance == null) {
            instance = new RectObjectPool(100);
        }
        // A Rect returned beyond the limit is dropped.
        if (instance.rects.size() < instance.maxSize) {
            instance.rects.push(rect);
        }
    }
}
