package com.renmelor.usb;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import org.junit.*;

public class USBHandlerTest {

	/** the device folder that surefire names in USB_DEVICES_DIR */
	static final String DIR = System.getenv("USB_DEVICES_DIR");
	
	static void device(String name, String vendor, String product) throws IOException {
		Path p = Files.createDirectories(Paths.get(DIR, name));
		Files.writeString(p.resolve("idVendor"), vendor+"\n");
		Files.writeString(p.resolve("idProduct"), product+"\n");
	}

	@BeforeClass
	public static void devices() throws IOException {
		device("1-1", "06f8", "b107");
		device("1-2", "046d", "c52b");
		Files.createDirectories(Paths.get(DIR, "1-1:1.0"));
	}

	@Test
	public void mainListsTheDevices() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		USBHandler.main(new String[0]);
		System.setOut(old);
		String rc = out.toString();
		assertTrue(rc, rc.contains("ID = "+DIR+"/1-1\n") && rc.contains("ID = "+DIR+"/1-2\n"));
		assertEquals(rc, 2, rc.split("\n").length);
	}

	@Test
	public void vendorIDProductID() {
		USBHandler h = USBHandler.getInstance();
		assertEquals("06f8:b107", h.getVendorIDProductID(DIR+"/1-1"));
		assertNull(h.getVendorIDProductID(DIR+"/1-1:1.0"));
	}
}
