/*
 * Immutable reading that keeps battery and temperature as strings and the step count as an int.
 */
package com.miletix.acshirt.model;

public class BleResult {
    public final String battery;
    public final String temperature;
    public final int step;

    public BleResult(String battery, String temperature, int step) {
        this.battery = battery;
        this.temperature = temperature;
        this.step = step;
    }
}
