package com.evvelio.xjsp.features;

/**
 * Maps feature identifiers to feature handlers.
 */
public interface FeatureMap {
    
    /**
     * Resolves the given feature.
     * 
     * @param feature Feature to resolve
     * @return The feature handler or null if the prefix could not been resolved
     */
    public FeatureHandler resolveFeature(String feature);
    
    /**
     * Returns the prefix assigned to the given feature name.
     * 
     * @param  feature Feature to resolve
     * @return The prefix feature or null if this feature is unresolved
     */
    public String getPrefix(String feature);
    
    /**
     * Returns the prefixes in use by this feature map.
     * 
     * @return An iterable instance to iterate over the defined prefixes
     */
    public Iterable<String> getAllPrefixes();
}
