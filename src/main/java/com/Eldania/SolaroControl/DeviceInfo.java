/*
 * Mutable holder for a panel's ethernet settings and its boot choices, created empty and filled in
 * by callers such as the boot-info reader used by BootBroadcastReceiver.
 */
package com.Eldania.SolaroControl;

public class DeviceInfo {


    public enum BOOTAPPNAME {
        XTouch,
        NeuPanel,
        SolaroControl,
        BlueBridge_Touch_Panel,
        BlueBridge_Control,
        BlueBridgeControl
    }
    public enum DEVICEMODEL {
        XTouch50,
        XTouch80,
        XTouch12,
        XTouch17,
        TP5,
        TP8,
        Neupanel7
    }

    /**
     * Network fields default to DHCP with empty strings, so an instance nobody has filled in
     * describes a dynamic setup with no known addresses.
     */
    private boolean mDhcp=true;
    private String mIp="";
    private String mGateway="";
    private String mNetmask="";
    private String mDns="";

    public boolean getDhcp(){
        return mDhcp;
    }
    public void setDhcp(boolean value){
        mDhcp=value;
    }
    public String getIp(){
        return mIp;
    }
    public void setIp(String value){
        mIp=value;
    }
    public String getGateway(){
        return mGateway;
    }
    public void setGateway(String value){
        mGateway=value;
    }
    public String getNetmask(){
        return mNetmask;
    }
    public void setNetmask(String value){
        mNetmask=value;
    }
    public String getDns(){
        return mDns;
    }
    public void setDns(String value){
        mDns=value;
    }

    /**
     * boot starts false, so BootBroadcastReceiver exits the process unless the boot-info reader
     * sets it true; bootApp already defaults to the value that allows launch.
     */
    public boolean boot=false;
    public BOOTAPPNAME bootApp=BOOTAPPNAME.SolaroControl;

    public boolean eldaniaHWPanel=false;
    public boolean chinaHWPanel=false;

    public DEVICEMODEL deviceModel=DEVICEMODEL.XTouch50;
}
