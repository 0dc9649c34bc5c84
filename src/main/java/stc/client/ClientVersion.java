/*
 * Command-line entry for the signing client: it first scans every argument for a help flag and, if
 * one is found, prints usage text and returns without signing. Otherwise it prints the client
 * version, passes the same arguments unchanged to SecureBootSign.main, and ends the JVM with
 * status 0, or with status 1 if any exception escapes.
 */
package stc.client;

import java.io.IOException;
import java.net.UnknownHostException;

public class ClientVersion {
	private static String Version = "1.0";

	public ClientVersion() {

	}

	public static void main(String[] args) throws IOException {
		getClient (args);
	}
	
	public static void getClient (String[] args ) throws IOException, UnknownHostException {
		try {
			// The flag may sit at any position and is matched case-insensitively, so -H or -Help
			// also stop here before any signing starts.
			for (int i=0; i < args.length; i++) {
				if (args[i].toLowerCase().equals("-h") || args[i].toLowerCase().equals("-help")) {
					System.out.println("[e.g.]");
					System.out.println("java -jar signclient.jar -runtype ss_exynos_all -model GT-I9300_EUR_XX -input unsigned.bin -output signed.bin");
					System.out.println("[basic option]");
					System.out.println("  -runtype     sign runtype (e.g.: qc_secimg50_tzapp, ss_teegris_ta)");
					System.out.println("  -model       sign modelname (e.g.: SM-G991U_NA_VZW_QKEY0, TEEGRIS_EXYNOS2100_SAMSUNG_TA)");
					System.out.println("  -input       input filename( e.g. : boot.bin, /home/sign/boot.bin, ../../boot.bin)");
					System.out.println("  -output      output filename( e.g. : signed_boot.bin, /home/sign/signed_boot.bin, ../../signed_boot.bin)");
					System.out.println("[TEEgris extended option]");
					System.out.println("  -addinfo     sign modlename For TEEgris (e.g.: SM-G996B_EUR_XX_EKEY0 )");
					return;
				}
			}
			System.out.println("signing : client version : " + Version);
			SecureBootSign.main(args);
			// Reached only when SecureBootSign.main returns normally; status 0 is the only success
			// exit of this method.
			System.exit(0);
		} catch (UnknownHostException e) {
			System.out.println("error : check network host name: cat /etc/hosts ");
			System.exit(1);
		} catch (Exception e) {
			System.out.println("error : get signclient failed: "+ e.getMessage());
			System.exit(1);
		}
	}  
}
