/*
 * Runs the ClientVersion program as a child JVM and checks its combined output and exit code: 0 on
 * help and on success, 2 on bad options or a refused runtype, 3 on a cut connection, 1 when no
 * server answers. Some tests start a signing server process on port 9596. They then check that the
 * signed file is the input followed by a SHA256withRSA signature under the public key the server
 * printed. `run` sets `exitCode`, and `startServer` sets `server`, `serverOut` and `publicKey`.
 * Every `startServer` is paired with `stopServer` in a finally block, because each test binds the
 * same fixed port.
 */
package stc.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the program as a child process (it ends through System.exit), against the stand-in server in stubs/
public class ClientVersionTest {
	/**
	 * Uses the JRE that runs the tests, so the child process runs on the same Java version.
	 */
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Overwritten by each `run` call, so it only holds the exit code of the most recent child.
	 */
	private int exitCode;
	private Process server;
	/**
	 * Yields the server's stdout line by line: first the public key, then one line per request it
	 * handles.
	 */
	private BufferedReader serverOut;
	private String publicKey;

	/**
	 * The classpath `target/classes` means the main classes must already be compiled. The official
	 * flag is removed first, so an inherited value cannot change the result, and it is set only
	 * when `official` is non-null.
	 */
	private String run(String official, String... args) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(JAVA, "-cp", "target/classes", "stc.client.ClientVersion");
		builder.command().addAll(Arrays.asList(args));
		builder.environment().put("SIGN_SERVER_HOST", "127.0.0.1");
		builder.environment().remove("QB_AP_CI_BUILD_OFFICIAL");
		if(official != null)
			builder.environment().put("QB_AP_CI_BUILD_OFFICIAL", official);
		// Merging stderr into stdout lets a single read capture both. Reading to EOF before
		// `waitFor` keeps the child from blocking on a full pipe.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes());
		exitCode = process.waitFor();
		return output;
	}

	private void assertError(String expected, String... args) throws Exception {
		String output = run(null, args);
		assertTrue(output, output.contains("ERROR!! Please email to signer.help@vendor.example : " + expected));
		assertEquals(2, exitCode);
	}

	/**
	 * Seeding `Random` with the size makes the content repeatable: `input(10)` gives the same 10
	 * bytes on every run. `newFile` throws if the name already exists, so each size may be used
	 * only once per test.
	 */
	private File input(int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		File file = tmp.newFile("unsigned" + size + ".bin");
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void helpPrintsUsage() throws Exception {
		String output = run(null, "-help");
		assertTrue(output, output.contains("java -jar signclient.jar -runtype ss_exynos_all"));
		assertTrue(output, output.contains("-addinfo"));
		assertEquals(0, exitCode);
	}

	@Test
	public void optionsAreChecked() throws Exception {
		String in = input(10).getPath();
		String out = new File(tmp.getRoot(), "signed.bin").getPath();
		// `ss_teegris_ta` without `-addinfo` is rejected before any connection is made.
		assertError("Please check your addedinfo", "-runtype", "ss_teegris_ta", "-model", "M", "-input", in, "-output", out);
		assertError("There is no input binary.", "-runtype", "ss_exynos_all", "-model", "M", "-input", in + ".none", "-output", out);
		// The parent folder `none` does not exist, so the output directory check fails.
		assertError("There is no output file directory!!", "-runtype", "ss_exynos_all", "-model", "M", "-input", in, "-output", tmp.getRoot() + "/none/signed.bin");
		assertError("Check option names : -foo", "-foo", "x");
		assertError("Please check your model", "-runtype", "ss_exynos_all", "-input", in, "-output", out);

		// With the official flag set to "1", the client names the input but does no local signing.
		// It exits 0 and writes no output, even though no server is running.
		String output = run("1", "-runtype", "ss_exynos_all", "-model", "M", "-input", in, "-output", out);
		assertTrue(output, output.contains("signing : inputfile -> " + in));
		assertFalse(output, output.contains("Local signing"));
		assertEquals(0, exitCode);
		assertFalse(new File(out).exists());
	}

	private void startServer(String... runtypes) throws Exception {
		// Launches the server in single-file source mode. The arguments are the runtypes it will
		// sign for.
		List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "stubs/SignServer.java"));
		command.addAll(Arrays.asList(runtypes));
		server = new ProcessBuilder(command).redirectErrorStream(true).start();
		serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// This blocks until the key is printed, which happens only after the server socket is
		// bound, so the client started next can connect.
		String line = serverOut.readLine();
		assertTrue(line, line.startsWith("public key: "));
		publicKey = line.substring("public key: ".length());
	}

	private void stopServer() throws Exception {
		// Waiting for the process to end keeps its port binding from overlapping the next test's
		// server.
		server.destroy();
		server.waitFor();
	}

	@Test
	public void signsThroughServer() throws Exception {
		startServer("ss_teegris_ta");
		try {
			File in = input(20000);
			File out = new File(tmp.getRoot(), "signed.bin");
			// The server logs the request info with the addinfo as its last field, followed by the
			// byte count. That log line is checked below.
			String output = run(null, "-runtype", "ss_teegris_ta", "-model", "Gerät", "-addinfo", "SM-G996B_EUR_XX_EKEY0", "-input", in.getPath(), "-output", out.getPath());
			assertTrue(output, output.contains("** Signing End **"));
			assertEquals(0, exitCode);
			String line = serverOut.readLine();
			assertTrue(line, line.endsWith(",SM-G996B_EUR_XX_EKEY0 (20000 bytes)"));

			byte[] data = Files.readAllBytes(in.toPath());
			byte[] signed = Files.readAllBytes(out.toPath());
			// An RSA 2048 signature is 256 bytes, so 20000 input bytes give a 20256-byte file.
			assertEquals(data.length + 256, signed.length);
			assertArrayEquals(data, Arrays.copyOf(signed, data.length));
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
			signature.update(data);
			assertTrue(signature.verify(Arrays.copyOfRange(signed, data.length, signed.length)));
		} finally {
			stopServer();
		}
	}

	@Test
	public void refusedRuntype() throws Exception {
		startServer("ss_exynos_all");
		try {
			File out = new File(tmp.getRoot(), "signed.bin");
			// This server signs only `ss_exynos_all`, so it answers this request with a refusal
			// message instead of "0".
			String output = run(null, "-runtype", "qc_secimg50_tzapp", "-model", "M", "-input", input(10).getPath(), "-output", out.getPath());
			assertTrue(output, output.contains("Local Signing Error 2"));
			assertTrue(output, output.contains("qc_secimg50_tzapp"));
			assertEquals(2, exitCode);
			assertFalse(out.exists());
		} finally {
			stopServer();
		}
	}

	// a server that closes the connection before all the bytes it announced are sent: in the signed file, or in its reply
	private void cut(ServerSocket server, boolean inFile) {
		try (Socket socket = server.accept()) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The whole info frame is read before replying, so the client's write completes.
			in.readFully(new byte[in.readInt()]);
			// If `inFile` is true, the reply is the one-byte acceptance "0". If it is false, 8
			// bytes are announced but only one is sent before the socket closes.
			out.writeInt(inFile ? 1 : 8);
			out.write(inFile ? '0' : 'n');
			if(inFile) {
				byte[] file = new byte[in.readInt()];
				in.readFully(file);
				// The frame announces 256 more bytes than follow, so the client's read of the
				// signed file falls short.
				out.writeInt(file.length + 256);
				out.write(file);
			}
		} catch (IOException e) {
		}
	}

	@Test
	public void connectionCut() throws Exception {
		// Binds the port the client connects to. Each loop pass starts one thread that accepts a
		// single connection.
		try (ServerSocket server = new ServerSocket(9596, 50, InetAddress.getLoopbackAddress())) {
			for(boolean inFile : new boolean[] { true, false }) {
				new Thread(() -> cut(server, inFile)).start();
				File out = new File(tmp.getRoot(), "signed.bin");
				// The two sizes give different file names, so the second `newFile` call does not
				// fail.
				String output = run(null, "-runtype", "ss_exynos_all", "-model", "M", "-input", input(inFile ? 5000 : 10).getPath(), "-output", out.getPath());
				// Either kind of cut must give error 3 and leave no partial output file.
				assertTrue(output, output.contains("Local Signing Error 3"));
				assertEquals(3, exitCode);
				assertFalse(out.exists());
			}
		}
	}

	@Test
	public void noServer() throws Exception {
		// Nothing listens on the port here, so the client retries and then exits with 1.
		String output = run(null, "-runtype", "ss_exynos_all", "-model", "M", "-input", input(10).getPath(), "-output", tmp.getRoot() + "/signed.bin");
		assertTrue(output, output.contains("Retry to sign TA"));
		assertTrue(output, output.contains("SIGN ERROR: NETWORK IS NOT STABLE"));
		assertEquals(1, exitCode);
	}
}
