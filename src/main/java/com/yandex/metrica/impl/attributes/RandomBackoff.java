package com.yandex.metrica.impl.attributes;

import java.util.Random;

public class RandomBackoff {
    private int maxBits;
    private int currentBits;
    private int bound;
    private Random random;

    /**
     * Powers outside 1..31 fall back to 31.
     */
    public RandomBackoff(int maximumPower) {
        if (maximumPower <= 0 || maximumPower > 31) {
            maximumPower = 31;
        }
        this.maxBits = maximumPower;
        this.random = new Random();
    }

    /**
     * Each call doubles the bound until it reaches 2^maxBits (2^31 - 1, the largest int, for 31).
     * The delay is uniform in [0, bound): 0..1, then 0..3, then 0..7.
     */
    public int nextDelay() {
        if (currentBits < maxBits) {
            currentBits++;
            bound = currentBits < 31 ? 1 << currentBits : Integer.MAX_VALUE;//2 in power currentBits
        }
        return random.nextInt(bound);
    }
}
