// Stand-in for the signing server, which cannot be had here. It speaks LocalSigning's protocol
// on 127.0.0.1 port 9596 and signs with SHA256withRSA under an RSA 2048 key pair made at start.
// Start: java stubs/SignServer.java RUNTYPE...   (the runtypes it signs for)

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class SignServer {

	public static void main(String[] args) throws Exception {
		List<String> runtypes = Arrays.asList(args);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		try (ServerSocket server = new ServerSocket(9596, 50, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("public key: " + Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
			while (true) {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
					DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
					// info: model,runtype,filename,addinfo
					String info = new String(receive(in));
					String[] fields = info.split(",");
					String runtype = fields.length > 1 ? fields[1] : "";
					if (!runtypes.contains(runtype)) {
						send(("no signing for runtype " + runtype).getBytes(), out);
						System.out.println("refused: " + info);
						continue;
					}
					send("0".getBytes(), out);
					byte[] file = receive(in);
					Signature signature = Signature.getInstance("SHA256withRSA");
					signature.initSign(keyPair.getPrivate());
					signature.update(file);
					ByteArrayOutputStream signed = new ByteArrayOutputStream();
					signed.write(file);
					signed.write(signature.sign());
					send(signed.toByteArray(), out);
					System.out.println("signed: " + info + " (" + file.length + " bytes)");
				} catch (Exception e) {
					System.out.println("error: " + e);
				}
			}
		}
	}

	private static byte[] receive(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	private static void send(byte[] data, DataOutputStream out) throws IOException {
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}
}
