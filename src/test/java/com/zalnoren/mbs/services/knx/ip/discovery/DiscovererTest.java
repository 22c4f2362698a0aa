package com.zalnoren.mbs.services.knx.ip.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.knx.ip.InetSocketAddress;

import java.io.InterruptedIOException;

import org.junit.After;
import org.junit.Test;

import stubs.KnxIpServerStandIn;

/** Runs with knx.ip.multicast.target=127.0.0.1 (set in the pom), against the stand-in */
public class DiscovererTest {

	private KnxIpServerStandIn standIn;

	@After
	public void stopStandIn() {
		// Null when a test never started a server, as in nobodyAnswering.
		if (standIn != null) {
			standIn.stop();
		}
	}

	private void startStandIn() throws Exception {
		standIn = new KnxIpServerStandIn(3671, 2, "Stand-in 1");
		standIn.start();
	}

	@Test
	public void searchFindsTheServer() throws Exception {
		startStandIn();
		SearchResponse[] found = new Discoverer("127.0.0.1").search(1000);

		assertEquals(1, found.length);
		assertEquals(new InetSocketAddress("127.0.0.1", 3671), found[0].getHpai().getSocketAddress());
		assertEquals("Stand-in 1", found[0].getDeviceInfo().getFriendlyName());
		// 0x1100 is individual address 1.1.0 in the split by >>12, (>>8)&0x0F and &0xFF that
		// L_Data_cEMI prints.
		assertEquals(0x1100, found[0].getDeviceInfo().getIndividualAddress());
		assertEquals(1, found[0].getServiceInfo().getTunneling());
	}

	@Test
	public void describeAnswersWithTheDibs() throws Exception {
		startStandIn();
		DescriptionResponse description = new Discoverer("127.0.0.1").describe(new InetSocketAddress("127.0.0.1", 3671), 1000);

		assertEquals("Stand-in 1", description.getDeviceInfo().getFriendlyName());
		assertEquals(1, description.getServiceInfo().getCore());
		assertEquals(1, description.getServiceInfo().getDeviceManagement());
	}

	@Test
	public void nobodyAnswering() throws Exception {
		Discoverer discoverer = new Discoverer("127.0.0.1");
		// With nobody answering, search returns null rather than an empty array, while describe
		// ends with an InterruptedIOException.
		assertNull(discoverer.search(500));
		try {
			discoverer.describe(new InetSocketAddress("127.0.0.1", 3671), 500);
			fail("timeout expected");
		} catch (InterruptedIOException expected) {
		}
	}
}
