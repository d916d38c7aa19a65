package fr.brarivan.ocp.license.userkey.generator;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * Identifies this host: a digest of its name and of its network interfaces' hardware addresses.
 */
public class HostIdentifier {

	public String getHostId() {
		StringBuilder identity = new StringBuilder();
		try {
			identity.append(InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e) {
			identity.append("unknown");
		}
		try {
			NetworkInterface.networkInterfaces().map(this::hardwareAddress).filter(Objects::nonNull).sorted()
					.forEach(identity::append);
		} catch (java.net.SocketException e) {
			// The host name alone identifies the host then
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.toString().getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest, 0, 16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private String hardwareAddress(NetworkInterface networkInterface) {
		try {
			byte[] address = networkInterface.getHardwareAddress();
			if (address != null) {
				return HexFormat.of().formatHex(address);
			}
		} catch (java.net.SocketException e) {
			// An interface that can't be read adds nothing
		}
		return null;
	}
}
