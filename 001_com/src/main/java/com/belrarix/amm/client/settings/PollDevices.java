package com.belrarix.amm.client.settings;

import java.util.ArrayList;

public class PollDevices {
  private ArrayList<DeviceSettings> deviceList;
    
  public PollDevices() {
    readResolve();
  }
    
  protected final PollDevices readResolve() {
    if (deviceList == null) {
      deviceList = new ArrayList<>();
    }
    return this;
  }
    
  public void addDevice(DeviceSettings device) {
    deviceList.add(device);
  }

  public ArrayList<DeviceSettings> getDeviceList() {
    return deviceList;
  }

  public DeviceSettings getdevice(int index) {
    return deviceList.get(index);
  }
    
  public void setDevice(int index, DeviceSettings device) {
    deviceList.set(index, device);
  }
    
  // Returns new index postion of the moved item. Returns -1 if the operation was unnessecary or failed
  public int moveDevice(int index, boolean up) {
    // Safety checks
    if (index <= 0 && up){ // If top element + upwards arrow, no move
      return -1;
    }
    if (index == (deviceList.size() - 1) && !up) { // If bottom element + downwards arrow, no move
      return -1; 
    }

    // Move device settings at index
    DeviceSettings device = deviceList.get(index);
    deviceList.remove(index);
    deviceList.add(index + (up ? -1 : 1), device);
    return index + (up ? -1 : 1);
  }
    
  public void removeDevice(int index) {
    deviceList.remove(index);
  }
    
}
