package com.evvelio.silbops.broker.generators;

/**
 * Generates random attribute values for workloads.
 */
public interface ObjectsGenerator {

    Object generateRandom();
}
