/*
 * One short example of a caller's part: search for KNX IP interfaces, describe the first one,
 * open one tunnel over UDP and one over TCP, send a group write through the first and see it
 * arrive on the second, then disconnect both. Start the stand-in of stubs/ first; the README
 * gives both commands.
 */
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.ip.ClientTunneling;
import com.zalnoren.mbs.services.knx.ip.Constants;
import com.zalnoren.mbs.services.knx.ip.InetSocketAddress;
import com.zalnoren.mbs.services.knx.ip.discovery.Discoverer;
import com.zalnoren.mbs.services.knx.ip.discovery.SearchResponse;

public class TunnelingExample {

	/** A tunnel that prints each frame it receives */
	static class PrintingTunnel extends ClientTunneling {
		private final String name;

		PrintingTunnel(String name, int protocol) {
			super(null, protocol, null);
			this.name = name;
		}

		protected void onFrameReceived(cEMI cemi) {
			System.out.println(name + " received " + cemi);
		}
	}

	public static void main(String[] args) throws Exception {
		Discoverer discoverer = new Discoverer("127.0.0.1");
		SearchResponse[] found = discoverer.search(2000);
		if (found == null) {
			System.out.println("No KNX IP interface answered the search");
			return;
		}
		System.out.println("Found " + found.length + ": " + found[0]);

		InetSocketAddress server = found[0].getHpai().getSocketAddress();
		System.out.println("Description: " + discoverer.describe(server, 2000));

		PrintingTunnel udp = new PrintingTunnel("UDP tunnel", Constants.IPV4_UDP);
		PrintingTunnel tcp = new PrintingTunnel("TCP tunnel", Constants.IPV4_TCP);
		udp.connect(server);
		tcp.connect(server);

		// GroupValue_Write of the value 1 to the group address 1/2/3
		L_Data_cEMI on = new L_Data_cEMI((1 << 11) | (2 << 8) | 3, true, new byte[] { 0x00, (byte) 0x81 });
		System.out.println("UDP tunnel sends " + on);
		udp.send(on);
		Thread.sleep(500);

		udp.disconnect();
		tcp.disconnect();
		System.out.println("Both tunnels closed");
	}
}
