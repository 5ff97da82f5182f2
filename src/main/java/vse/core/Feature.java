/*
 * Names the optional scanner features that a FeatureConfig can hold.
 */
package vse.core;

public enum Feature {
    eyeOpenProbability
}
