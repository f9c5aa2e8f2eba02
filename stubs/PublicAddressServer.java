/*
 * A stand-in for the public-address server that WifiEngine.getPublicInetaddress asks, which can't
 * be had here. It answers each "what is my public ip" datagram with a 12-byte RTP header and the
 * address the query came from, as "ip:port", and nothing else.
 * Start: java stubs/PublicAddressServer.java PORT
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class PublicAddressServer {
	private static final String QUERY = "what is my public ip";

	public static void main(String[] args) throws Exception {
		try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]))) {
			System.out.println("answering on UDP port " + socket.getLocalPort());
			byte[] buffer = new byte[1500];
			while (true) {
				DatagramPacket query = new DatagramPacket(buffer, buffer.length);
				socket.receive(query);
				if (!QUERY.equals(new String(buffer, 0, query.getLength()))) {
					continue;
				}
				byte[] address = (query.getAddress().getHostAddress() + ":" + query.getPort()).getBytes();
				byte[] reply = new byte[12 + address.length];
				reply[0] = (byte) 0x80; // RTP version 2
				System.arraycopy(address, 0, reply, 12, address.length);
				socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
			}
		}
	}
}
