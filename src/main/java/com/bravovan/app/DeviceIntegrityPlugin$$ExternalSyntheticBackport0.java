/*
 * Declares an empty final class with no members, adding nothing beyond its name.
 */
package com.bravovan.app;

public final class DeviceIntegrityPlugin$$ExternalSyntheticBackport0 {
}
