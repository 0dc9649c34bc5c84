/*
 * Validates command-line options for a local signing run and, if they pass, hands them to
 * LocalSigning. main walks the argument array and stores the value that follows each recognised
 * option. It then checks that runtype, model, input and output are present, that addinfo is given
 * when the runtype contains ss_teegris_ta, that the input file exists and that the output's
 * directory exists. Any validation failure goes through printErrMsg, which exits with status 2. An
 * unexpected exception is caught, printed with errorPrintInfo, and exits with status 1.
 */
package stc.client;

import java.io.IOException;

public class SecureBootSign {

	private static String mVersion = "LocalTASigner.jar 20200915 - ";	
	private static String ip  = "";
	private static String macAddr = "";

	/**
	 * Prints the IP and MAC fields with the version prefix, skipping either one if it is null;
	 * main calls it only from its catch, just before exiting with status 1.
	 */
	public static void errorPrintInfo(){
		if(ip!=null)
			System.out.println(mVersion+"[error info] IP : "+ip);
		if(macAddr !=null)
			System.out.println(mVersion+"[error info] MAC : "+macAddr);
	}
	
	public static void main(String args[]) throws IOException 
	{
		String dir = System.getProperty("user.dir");	
		String dirFlag = RegisteryListRead.getDirFlag();
		String runtype = null;
		String model = null;
		String input = null;
		String output = null;
		String errMsg = null;
		String addedInfo = null;
		// Read before parsing; when it is set, main still validates the arguments but starts no
		// signing.
		String isOfficial = System.getenv("QB_AP_CI_BUILD_OFFICIAL");	
		try{			
			int j = 0;
			// Every index is visited, values included, and options match case-insensitively. A
			// value that is itself a known option name fails nameCheck, so "-model -input" is
			// reported as a missing model.
			for(int i = 0;i<args.length;i++){
				j=i+1;
				if(args[i].toLowerCase().equals("-runtype")){
					// printErrMsg exits the JVM, so args[j] is never read past the end when an
					// option is the last argument.
					if(j==args.length){
						errMsg = "There is no "+args[i].replaceAll("-", " ");
						printErrMsg(errMsg);	
					}
					if(!args[j].equals("") & args[j] != null & nameCheck(args[j])) {
						runtype = args[j];
						System.out.println("signing : runtype -> "+runtype);
				
					}else{
						errMsg = "There is no runtype!!";
						printErrMsg(errMsg);
					}
				}else if(args[i].toLowerCase().equals("-model")){
					if(j==args.length){
						errMsg = "There is no "+args[i].replaceAll("-", " ");
						printErrMsg(errMsg);
					}	
					if(!args[j].equals("") & args[j] != null & nameCheck(args[j])) {
						model = args[j];
						System.out.println("signing : model -> "+model);
					}else{
						errMsg = "There is no model!!";
						printErrMsg(errMsg);
					}
				}else if(args[i].toLowerCase().equals("-input")){
					if(j==args.length){
						errMsg = "There is no "+args[i].replaceAll("-", " ");
						printErrMsg(errMsg);	
					}
					if(!args[j].equals("") & args[j] != null & nameCheck(args[j])) {
						input = args[j];
						System.out.println("signing : inputfile -> "+input);
					}else{
						errMsg = "There is no input binary.";
						printErrMsg(errMsg);	
					}
				}else if(args[i].toLowerCase().equals("-output")){
					if(j==args.length){
						errMsg = "There is no "+args[i].replaceAll("-", " ");
						printErrMsg(errMsg);	
					}
					if(!args[j].equals("") & args[j] != null & nameCheck(args[j])) {
						output = args[j];
						System.out.println("signing : outputfile -> "+output);
					}else{
						errMsg = "There is no output file!!";
						printErrMsg(errMsg);	
					}
				}else if(args[i].toLowerCase().equals("-addinfo")){
					if(j==args.length){
						errMsg = "There is no "+args[i].replaceAll("-", " ");
						printErrMsg(errMsg);	
					}
					if(!args[j].equals("") & args[j] != null & nameCheck(args[j])) {
						addedInfo = args[j];
						System.out.println("signing : addInfo -> "+addedInfo);
					}else{
						errMsg = "There is no addinfo!! \n E.g.) -addinfo SM-G996B_EUR_XX_EKEY0";
						printErrMsg(errMsg);	
					}
			
				}

				// Options are expected at even indices and values at odd ones, so an unknown dash
				// argument such as "-foo" is rejected only at index 0, 2, 4 and so on. An empty
				// argument makes substring throw, which ends in the catch with status 1.
				if(args[i].substring(0, 1).equals("-") & i%2 == 0  && nameCheck(args[i]) ){
					errMsg = "Check option names : "+args[i];
					printErrMsg(errMsg);	
				}
			}
			
			if(runtype == null){
				errMsg = "Please check your runtype";
				printErrMsg(errMsg);	
			}
			if(model == null){
				errMsg = "Please check your model";
				printErrMsg(errMsg);	
			}
			// Only reached with a non-null runtype, because a null runtype has already exited
			// above.
			if(runtype.contains("ss_teegris_ta") && addedInfo == null){
				errMsg = "Please check your addedinfo";
				printErrMsg(errMsg);	
			}
			if(input != null){
				// The input is resolved by FileUtil against the working directory from user.dir
				// before its existence is checked.
				String file_path = FileUtil.getCanonicalPath(input, dir);
				if(!FileUtil.isExists(file_path)){
					errMsg = "There is no input binary.";
					printErrMsg(errMsg);	
				}
			}else {
				errMsg = "Please check your input";
				printErrMsg(errMsg);	
			}					
			if(output != null) {
				String file_path = FileUtil.getCanonicalPath(output, dir);
				// The directory is the text before the last dirFlag: with dirFlag "/", the path
				// "/tmp/out/a.bin" gives "/tmp/out". If dirFlag does not occur, lastIndexOf
				// returns -1, substring throws, and the catch exits with status 1.
				String dir_name = file_path.substring(0, file_path.lastIndexOf(dirFlag));
				if(!FileUtil.isExists(dir_name)){
					errMsg = "There is no output file directory!!";
					printErrMsg(errMsg);
				}
			}else {
				errMsg = "Please check your output";
				printErrMsg(errMsg);	
			}					
		}catch (Exception e) {
			System.out.println("error : "+e.getMessage());		
			System.out.println("Please email to signer.help@vendor.example : "+e.getMessage());
			errorPrintInfo();
			System.exit(1);
		}
		
		// Local signing runs only when the official CI build variable is not set
		if(isOfficial == null) {			
			System.out.println("This is Local signing for TA");
			// addedInfo may still be null here when the runtype does not contain ss_teegris_ta.
			LocalSigning localSigning = new LocalSigning(model, runtype, input, output,addedInfo);
			localSigning.start();
		}					
	}
	
	/**
	 * Every validation failure ends here: the message is printed and the JVM exits with status 2,
	 * so the caller never continues past it.
	 */
	private static void printErrMsg(String err){
		System.out.println("ERROR!! Please email to signer.help@vendor.example : "+err); 
		System.exit(2);
	
	}


	// Returns false if the value is one of the known option names
	public static boolean nameCheck(String value){
		// Comparison ignores case. -conf_str, -conf_bin, -conf_txt, -debug and -st count as option
		// names here, so main does not reject them, though it stores no value for them.
		if(value.toLowerCase().equals("-runtype"))
			return false;
		else if(value.toLowerCase().equals("-model"))
			return false;
		else if(value.toLowerCase().equals("-input"))
			return false;
		else if(value.toLowerCase().equals("-output"))
			return false;
		else if(value.toLowerCase().equals("-conf_str"))
			return false;
		else if(value.toLowerCase().equals("-conf_bin"))
			return false;
		else if(value.toLowerCase().equals("-conf_txt"))
			return false;
		else if(value.toLowerCase().equals("-debug"))
			return false;
		else if(value.toLowerCase().equals("-st"))
			return false;
		else if(value.toLowerCase().equals("-addinfo"))
			return false;
		else
			return true;
	}

}
