/*
 * Static list of order lines, with a helper that totals them.
 */
package com.miletix.shopmodule.model.repo;

import com.miletix.shopmodule.model.SimpleOrder;

import java.util.List;

public class SimpleOrdersRepo {
    public static List<SimpleOrder> simpleOrders;

    /**
     * Sums price times num over every line. For example, lines (150, 2) and (30, 1) give 300 + 30
     * = 330. A null list throws, and a large sum wraps around as an int.
     */
    public static int getTotal() {
        int total = 0;
        for (SimpleOrder order : simpleOrders) {
            total += order.price * order.num;
        }
        return total;
    }
}
