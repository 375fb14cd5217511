package com.renmelor.usb;

/**
   
   This class sets up a thread to listen to USB plugin and removal events and makes them
   available via a callback mechanism.
   
*/
public class USBHandler {

	/**
	 * A failure here stops the class from loading, so the UnsatisfiedLinkError handlers below only
	 * cover a missing native method.
	 */
	static
	{
		// The native library USBHandler must be available in java.library.path
		System.loadLibrary("USBHandler");
	}
	
	/** the singleton instance */
	private static USBHandler INSTANCE = null;
	
	/** the object to code that we run in a thread */
	private USBHandlerThread usbHandlerThread = null;
	
	/** this native method performs the initializtion work. DO NOT CALL IT DIRECTLY */
	private native int initHandler(long timeout, long dwRetry);
	
	private native String getUSBVendorIDProductID(String deviceInfoPath);
	private native String [] getAllUSBDevices();
	
	
	/**
       This is our private thread that will started when we create this instance
    */
	private class USBHandlerThread extends Thread {
		
		public USBHandlerThread() {
			super("USBHandlerThread");
		}

		public void run() {
			try {
				if(initHandler(1784, 45319) != 0) {
					System.out.println("initHandler failed");
				}
			} catch(Exception e) {
				System.out.println(e.getMessage());
			}
		}
	};
	

	/**
	 * Returns null when the native method is missing, so callers must handle null.
	 */
	public String getVendorIDProductID(String deviceInfoPath) {
		String rc = null;
		try {
			rc = getUSBVendorIDProductID(deviceInfoPath);
		} catch(UnsatisfiedLinkError e1) {
			rc = null;
		}
		return rc;
	}
	
	public String[] getUSBDevices() {
		String[] rc = null;
		try{
			rc = getAllUSBDevices();
		} catch(UnsatisfiedLinkError e1) {
			rc = null;
		}
		return rc;
	}
	
	private USBHandler() {
		if(usbHandlerThread == null) {
			usbHandlerThread = new USBHandlerThread();
		}
	}
	
	/** 
	   Access to the singleton instance of clazz USBHandler. This method will create the single instance. 
	   
	   @return the singleton instance of clazz USBHandler
	 */
	public static USBHandler getInstance() {
		
		if(INSTANCE == null) {
			
			INSTANCE = new USBHandler();
		}
		return INSTANCE;
	}
	
	/** this method will start a thread that will listen to USB plugin and unplug events */
	public void startUSBHandlerThread() {
		if(usbHandlerThread != null && usbHandlerThread.getState() == Thread.State.NEW) {
			System.out.println("starting USBHandlerThread");
			usbHandlerThread.start();
		}
	}
	
	public void stopUSBHandlerThread() {
		if(usbHandlerThread != null) {
			System.out.println("stopping USBHandlerThread");
			usbHandlerThread.interrupt();
			usbHandlerThread = new USBHandlerThread();
		}
	}
	
	private void test() {
		System.out.println("test callback was just called !!!!!!!!");
	}
	
	private void deviceRemoved(String deviceId) {
		System.out.println("deviceRemoved: "+deviceId);
	}
	
	private void deviceAdded(String deviceId) {
		System.out.println("deviceAdded: "+deviceId);
	}
	
	public static void main(String [] argv) {
		
		// Calls the native method directly, so a missing method throws instead of returning null.
		String[] devices = USBHandler.getInstance().getAllUSBDevices();
		
		for(String s : devices) {
			System.out.println("ID = "+s);
		}
		
	}
	
}
