/*
 * Loads the native "ipcamera" library once, when the class is first used. It hands out one lazily
 * created instance whose native methods give the device count and list, the token server, and
 * token saving.
 */
package com.hm.IPCam.Manager;

public class JniManager {
	static{
        System.loadLibrary("ipcamera");
	}
    private static JniManager self = null;
    private JniManager(){}
	
    public static JniManager getInstance(){
    	if (self == null) {
    		self = new JniManager();
		}
    	
    	return self;
    }
    
    public native int GetDevicesCount();
    public native void GetDevicesList(Object object);
    public native String GetTokenServer();
    public native int SaveDeviceToken(String token);
}
