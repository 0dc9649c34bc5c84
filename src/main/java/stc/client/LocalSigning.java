/*
 * Sends one file to a remote signing server over TCP and writes the signed result back to disk.
 * The constructor validates arguments and exits the JVM on bad input. start then connects to the
 * first reachable server, sends a comma-joined request header and waits for a status reply; only
 * on "0" does it stream the input file and receive the output file. Every message on the socket is
 * framed as a 4-byte big-endian length followed by that many bytes, written by sendData and
 * sendFile and read by receiveData and receiveFile. Most failures end the process with a distinct
 * exit status rather than returning.
 */
package stc.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class LocalSigning {
	private String mModel = null;
	private String mRuntype = null;
	private String mInput = null;
	private File mInputFile = null;
	private String mOutput = null;
	private File mOutputFile = null; 
	/**
	 * Sent as the fourth request field when no addInfo is passed; any non-null addInfo overwrites
	 * it.
	 */
	private String mAddInfo = "teegris";
	/**
	 * Set just before usage() is called, so the printed message explains why the run stopped.
	 */
	private String mErrMsg = null;

	/**
	 * Prints mErrMsg with the support contact and exits with status 1, so control never returns to
	 * the caller.
	 */
	public void usage()
	{
		System.out.println("Please email to sign.help@support.example : " + mErrMsg);
		System.exit(1);
	}

	/**
	 * model, runtype, input and output must all be non-null. addInfo is mandatory only when
	 * runtype contains ss_teegris_ta; otherwise it may be null, which keeps the default.
	 */
	public LocalSigning(String model, String runtype, String input, String output, String addInfo) {
		if(model==null || runtype==null || input==null || output==null) {
			mErrMsg = "Input data is wrong";
			usage();
			System.exit(1);
		}
		mModel = model;
		mRuntype = runtype;
		mInput = input;
		mInputFile = new File(mInput);
		mOutput = output;
		mOutputFile = new File(mOutput);
		if(runtype.contains("ss_teegris_ta")) {
			if(addInfo==null) {
				mErrMsg = "It is for TEEgris. It needs addInfo";
				usage();
				System.exit(1);
			}
		}
		if(addInfo!=null) {
			mAddInfo = addInfo;
		}
	}

	public void start() {
		long startnow = System.currentTimeMillis();
		DataOutputStream dOutputStream = null;
		DataInputStream dInputStream = null;
		Socket socket = null;
		SocketAddress socketAddress = null;
		// Connect timeout in milliseconds, applied separately to each host attempt.
		int timeOut = 20000;
		int retryCount = 0;
		int failCount = 0;
		ArrayList<String> hostList = new ArrayList<String>();
		hostList.add("10.91.41.241");
		hostList.add("10.252.250.69");
		// When this variable is set, it replaces every list entry, so the same host is tried once
		// per entry, which here means twice.
		String signServerHost = System.getenv("SIGN_SERVER_HOST");
		if(signServerHost != null) {
			Collections.fill(hostList, signServerHost);
		}

		// try each signing server in turn, waiting a random delay after a failed connect
		for(retryCount=0; retryCount<hostList.size(); retryCount++) {
			boolean isFail = false;
			try {
				// A fresh socket is made for each attempt because a socket whose connect failed is
				// closed below and cannot be reused.
				socket = new Socket();
				socketAddress = new InetSocketAddress(
						hostList.get(retryCount), 9596);
				socket.connect(socketAddress, timeOut);
			} catch (UnknownHostException e) {
				System.err.println(" NET ERROR 1:"+ e.getMessage());
				e.printStackTrace();
				isFail = true;
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println(" NET ERROR 2:"+ e.getMessage());
				isFail = true;
			}

			if(isFail) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				int value = getRandomNum();
				// getRandomNum returns 0 to 999999, so the wait is 1000 to 7999 ms. For example,
				// 123456 % 7000 = 4456, which gives a wait of 5456 ms. The wait also happens after
				// the last host fails.
				value = (value%7000)+1000;
				try {
					Thread.sleep(value);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.out.println("Retry to sign TA");
				failCount ++;
			} else {
				// The first successful connect ends the loop, leaving socket connected and
				// failCount below the list size.
				break;
			}
		}

		// failCount equals the list size only when every host failed, in which case socket is not
		// connected and the run stops here.
		if(failCount==hostList.size()) {
			System.err.println(" SIGN ERROR: NETWORK IS NOT STABLE, Connection Fail with Server");
			System.out.println("Please email to sign.help@support.example");
			System.exit(1);
		}
		try {
			// 4. get a data steeam to comunicate
			dOutputStream = new DataOutputStream(new BufferedOutputStream(
							socket.getOutputStream()));
			dInputStream = new DataInputStream(new BufferedInputStream(
							socket.getInputStream()));
			//6. send info data
			byte[] receivedData = null;
			// Request header: model, runtype, the input file name without its directory, and
			// addInfo, joined by commas in that order.
			String dataInfo = mModel + "," + mRuntype + "," + mInputFile.getName() + "," + mAddInfo;
			sendData(dataInfo, dOutputStream);
			//7. recieve a check value
			receivedData = receiveData(dInputStream);
			if(receivedData==null) {
				System.err.println( "Local Signing Error 1" + "\n" + "Please email to sign.help@support.example" );
				System.exit(1);
			}
			String receivedString = new String(receivedData);

			// The server replies with the text 0 to accept the request; any other reply is printed
			// as the error and the run ends with status 2.
			if( "0".equals(receivedString) ) {
				//8. send a input file
				sendFile(mInputFile, dOutputStream);
				//9. recieve a output file
				receiveFile(mOutputFile, dInputStream);
			} else {
				System.err.println( "Local Signing Error 2" + "\n" + "Please email to sign.help@support.example : "+receivedString );
				System.exit(2);
			}
		} catch (Exception e) {
			System.err.println( "Local Signing Error 3" + "\n" + "Please email to sign.help@support.example" + "\n" + e.getMessage());
			e.printStackTrace();
			System.exit(3);
		}
		// Covers connecting, retry waits and the full file exchange, in milliseconds.
		long endnow = System.currentTimeMillis();
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("LocalTASigner.jar signing : TA elapsed : " + (endnow-startnow));
		System.out.println("** Signing End **");
		System.out.println(" output    - "+mOutput);
		System.out.println(" runtype   - "+mRuntype);

	}

	/**
	 * Reads one length-prefixed message and loops, because read may return fewer bytes than asked.
	 * The buffer holds at most 8192 bytes and each read is capped to what remains, so bytes of a
	 * following message are never consumed. A length of 0 skips the loop and yields an empty
	 * array.
	 */
	private byte[] receiveData(DataInputStream dataIn) throws Exception {
		int dataSize = dataIn.readInt();
		if (dataSize < 0) {
			throw new IOException("Invalid data size : " + dataSize);
		}
		int read = 0;
		int total = 0;
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] temp = new byte[Math.min(dataSize, 8192)];
		while (total < dataSize) {
			read = dataIn.read(temp, 0, Math.min(temp.length, dataSize - total));
			if (read <= 0)
				throw new IOException("Connection closed : " + total + " of " + dataSize + " bytes received");
			received.write(temp, 0, read);
			total += read;
		}
		return received.toByteArray();
	}

	private void sendData(String dataInfo, DataOutputStream dataOut) throws Exception {
		// Uses the platform default charset; the length header carries the encoded byte count, not
		// the character count.
		byte[] buffer = dataInfo.getBytes();
		int dataSize = buffer.length;
		dataOut.writeInt(dataSize);
		dataOut.write(buffer, 0, dataSize);
		dataOut.flush();
	}

	private int receiveFile(File receivedFile, DataInputStream dataIn) throws Exception {
		FileOutputStream fOutputStream = null;
		// A size of zero or less ends the process with status 4 before the output file is created,
		// so no empty file is left behind.
		int fileSize = dataIn.readInt();
		if (fileSize <= 0) {
			System.err.println( "Local Signing Error 4" + "\n" + "Please email to sign.help@support.example : " );
			System.exit(4);
		}
		fOutputStream = new FileOutputStream(receivedFile);
		byte[] fileByte = new byte[Math.min(fileSize, 8192)];
		int readsize = 0;
		int totalsize = 0;
		do {
			readsize = dataIn.read(fileByte, 0, Math.min(fileByte.length, fileSize - totalsize));
			if (readsize <= 0) {
				fOutputStream.close();
				// A stream that ends early deletes the partial output, so a truncated signed file
				// is not left on disk.
				receivedFile.delete();
				throw new IOException("Connection closed : " + totalsize + " of " + fileSize + " bytes received");
			}
			fOutputStream.write(fileByte, 0, readsize);
			totalsize += readsize;
		} while (totalsize != fileSize);        
		fOutputStream.flush();
		if (fOutputStream != null) fOutputStream.close();
		return fileSize;
	}

	private static void sendFile(File sendFile,
			DataOutputStream dataOut) throws Exception {
		// The whole file is buffered in memory, and its length, narrowed to int, is also sent as
		// the length header.
		int fileSize = (int) sendFile.length();

		byte[] buffer = new byte[fileSize];
		int readsize = 0;
		int totalsize = 0;
		DataInputStream dataIn = null;
		dataIn = new DataInputStream(new FileInputStream(sendFile));
		dataOut.writeInt(fileSize);
		do {
			// An empty file gives a zero-length buffer, so this read returns 0 and the loop ends
			// after only the 0 header has been sent.
			readsize = dataIn.read(buffer, 0, buffer.length);
			if (readsize <= 0)
				break;
			dataOut.write(buffer, 0, readsize);
			totalsize += readsize;
		} while (totalsize != fileSize);
		dataOut.flush();
		if (dataIn != null) dataIn.close();
	}

	/**
	 * Returns a value from 0 to 999999. nextInt()+1 may wrap to Integer.MIN_VALUE, but the
	 * remainder by 1000000 already lies in -999999..999999 before the sign is flipped.
	 */
	private static int getRandomNum() {
		Random rand = new Random();
		int value = rand.nextInt();
		value = value + 1;
		value = value%1000000;
		if(value < 0 ) {
			value *= -1;
		}
		return value;
	}
}
