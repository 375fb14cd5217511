/*
 * Tests the USBHandler singleton against stub device directories under stubs/usb-devices by
 * capturing everything it prints to System.out and matching the expected lines.
 */
package com.renmelor.usb;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import org.junit.*;

public class USBHandlerTest {

	/**
	 * JUnit builds a new instance per test, so each test gets an empty buffer, and the initializer
	 * below points System.out at it.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	{ System.setOut(new PrintStream(out)); }

	/**
	 * Polls every 50 ms with no limit of its own, so only a test timeout stops a wait that never
	 * matches.
	 */
	void await(String s) throws Exception {
		while(!out.toString().contains(s)) Thread.sleep(50);
	}

	@Test
	public void mainListsTheDevices() {
		USBHandler.main(new String[0]);
		// Removing both expected ID lines must leave nothing, so extra output or a missing device
		// fails.
		assertEquals("", out.toString().replaceFirst("ID = stubs/usb-devices/usb1\n", "").replaceFirst("ID = stubs/usb-devices/1-1\n", ""));
	}

	@Test
	public void vendorIDProductID() {
		assertEquals("06f8:b107", USBHandler.getInstance().getVendorIDProductID("stubs/usb-devices/1-1"));
		// An interface path such as 1-1:1.0 yields null.
		assertNull(USBHandler.getInstance().getVendorIDProductID("stubs/usb-devices/1-1:1.0"));
	}

	@Test(timeout = 30000)
	public void listensStopsAndListensAgain() throws Exception {
		USBHandler h = USBHandler.getInstance();
		Path p = Paths.get("stubs/usb-devices/2-1");
		for(int i = 0; i < 2; i++) {
			out.reset();
			h.startUSBHandlerThread();
			h.startUSBHandlerThread();
			await("test callback");
			// Creating the directory with an idVendor file makes a new device appear.
			Files.writeString(Files.createDirectories(p).resolve("idVendor"), "06f8");
			await("deviceAdded: "+p);
			Files.delete(p.resolve("idVendor"));
			Files.delete(p);
			await("deviceRemoved: "+p);
			// The loop then waits until no thread named USBHandlerThread remains, so the second
			// pass starts from a fully stopped handler.
			h.stopUSBHandlerThread();
			while(Thread.getAllStackTraces().toString().contains("[USBHandlerThread,")) Thread.sleep(50);
		}
	}
}
