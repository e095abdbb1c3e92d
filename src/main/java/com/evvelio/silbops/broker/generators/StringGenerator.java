package com.evvelio.silbops.broker.generators;

import java.util.Random;

/**
 * Generates one of a given number of distinct strings: the number's digits, zero-padded to at
 * least the given length.
 */
public class StringGenerator implements ObjectsGenerator {

    private final Random random = new Random();
    private final int values;
    private final String format;

    public StringGenerator(int values, int length) {
        this.values = values;
        this.format = "%0" + length + "d";
    }

    @Override
    public Object generateRandom() {
        return String.format(format, random.nextInt(values));
    }
}
