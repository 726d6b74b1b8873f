/*
 * Groups, for one watering run, the current zone, the list of zones and two second counts, one for
 * the zone and one for the device. Each value is set once in the constructor and read through
 * getters, and the zone list is kept as the reference passed in.
 */
package com.teldevio.home.spriteData;

import java.util.List;

public final class WaternowInfo {

  private int currZone;
  private int zoneSeconds;
  private int deviceSeconds;
  private List<Integer> allZones;

  /**
   * The parameter order is currZone, allZones, zoneSeconds, deviceSeconds, which differs from the
   * field order, so callers must pass the list second.
   */
  public WaternowInfo(int currZone, List<Integer> allZones, int zoneSeconds, int deviceSeconds) {
    this.currZone = currZone;
    this.zoneSeconds = zoneSeconds;
    this.deviceSeconds = deviceSeconds;
    this.allZones = allZones;
  }
  public int getCurrZone() {
    return currZone;
  }
  public int getZoneSeconds() {
    return zoneSeconds;
  }
  public int getDeviceSeconds() {
    return deviceSeconds;
  }
  public List<Integer> getAllZones() {
    return allZones;
  }
}
