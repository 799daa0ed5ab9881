// Stand-in for the GrowthPush push SDK (com.growthpush), which no registry serves here:
// the environment a GrowthPush application is registered in.
package com.growthpush.model;

public enum Environment {
    production,
    development
}
