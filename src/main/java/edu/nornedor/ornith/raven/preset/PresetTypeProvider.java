package edu.nornedor.ornith.raven.preset;

/**
 * Service type for preset types; the module declares it with "uses".
 */
public interface PresetTypeProvider {
}
