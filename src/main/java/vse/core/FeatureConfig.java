package vse.core;

import java.util.Set;

/**
 * The optional features a scanner runs with. eyeOpenProbability adds the blink check.
 */
public class FeatureConfig {
    private final Set<Feature> features;

    public FeatureConfig(Set<Feature> features) {
        this.features = features;
    }

    public Set<Feature> getFeatures() {
        return features;
    }
}
