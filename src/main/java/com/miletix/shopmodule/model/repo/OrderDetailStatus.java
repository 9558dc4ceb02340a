/*
 * Static holder for one Order and a flag, which start as null and false.
 */
package com.miletix.shopmodule.model.repo;

import com.miletix.shopmodule.model.Order;

public class OrderDetailStatus {
    public static Order order;
    public static boolean orderInfoAvailable;
}
