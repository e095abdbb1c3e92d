package com.evvelio.xjsp.features;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of the feature map interface.
 */
public class DefaultFeatureMap implements FeatureMap {

    private final Map<String, FeatureHandler> features;

    public DefaultFeatureMap() {
        features = new HashMap<>();
    }
    
    /**
     * Maps the given prefix to the desired feature handler.
     * 
     * @param  prefix Prefix to substitute
     * @param  handler FeatureHandler associated with this prefix
     */
    public void mapFeature(String prefix, FeatureHandler handler) {
        features.put(prefix, handler);
    }
    
    @Override
    public FeatureHandler resolveFeature(String feature) {
        // The lookup is by prefix, because prefixes are the map keys.
        return features.get(feature);
    }

    @Override
    public String getPrefix(String feature) {
        // This is a linear scan over all mappings. If two prefixes map handlers with the same
        // feature name, HashMap iteration order decides which one wins.
        for (Map.Entry<String, FeatureHandler> e: features.entrySet()) {
            if (feature.equals(e.getValue().getFeatureName())) {
                return e.getKey();
            }
        }
        
        return null;
    }

    @Override
    public Set<String> getAllPrefixes() {
        // This is the map's live key set, so later mappings show through it.
        return features.keySet();
    }
}
