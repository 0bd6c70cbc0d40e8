/*
 * Turns a numeric event type code, two parameters and an actor name into a readable English log
 * message. The constructor does all the work once. It branches on strType, usually on strParam2 as
 * a subcode, and stores the text in logData. For channel events it also stores a one-based channel
 * number in ch. Both values are read back through the getters, and nothing changes them after
 * construction. Private helpers supply the text for log-on screens, record-setup changes,
 * system-setup changes and recording start/stop.
 */
package com.dorvero.bigbrother.common;

public class LogMapperForIPX {
	/**
	 * One-based channel number as text, set only by types 14 through 18, 23 and 24. It stays null
	 * for other types, and in the isNumeric-guarded cases when strParam1 is not all digits.
	 */
	private String ch = null;
	/**
	 * Final message. It is null when the type is null or unrecognised, or when a branch that
	 * chooses its whole message from the subcode finds no matching subcode.
	 */
	private String logData  = null;

	/**
	 * strType selects the event family and strWho names the user or source. strParam1 carries a
	 * channel index, location or free value, and strParam2 carries a subcode. Types 14, 15, 18,
	 * 19, 20, 25, 28 and 29 call equals on strParam2 directly, and types 19 through 22 do the same
	 * on strParam1, so those parameters must be non-null for those types.
	 */
	public LogMapperForIPX(String strType, String strParam1, String strParam2,String strWho) {

		// Checked first because every later branch calls equals on strType; a null type therefore
		// yields a null message instead of an exception.
		if( strType == null ) {
			logData = null;
		}
		else  if(strType.equals("0")) {
			logData = "System start";
		}
		else  if(strType.equals("1")) {
			logData = "System shutdown";
		}
		else  if(strType.equals("2")) {
			logData = "Abnormal shutdown is detected";
		}
		else  if(strType.equals("3")) {
			logData = "System is recovered during start up";
		}
		else  if(strType.equals("4")) {
			logData = "The system time is changed by "+strWho;
		}
		else  if(strType.equals("5")) {
			logData = "The system firmware is upgraded by "+strWho;
		}
		else  if(strType.equals("6")) {
			logData = "Disks are formatted by "+strWho;
		}
		else  if(strType.equals("7")) {
			logData = "Disk check is performed by "+strWho;
		}
		else  if(strType.equals("8")) {
			// Types 8 to 11 share getLogOnOffLog for the screen label. A subcode outside 0 to 4
			// makes the helper return null, and string concatenation renders that as the text
			// null.
			logData = "LOCAL LOG ON : " + getLogOnOffLog(strParam2) + " opened by "+strWho;
		}
		else  if(strType.equals("9")) {
			logData = "LOCAL LOG OFF : " + getLogOnOffLog(strParam2) + " closed by "+strWho;
		}
		else  if(strType.equals("10")) {
			logData = "REMOTE LOG ON : " + getLogOnOffLog(strParam2) + " log on from "+strWho;
		}
		else  if(strType.equals("11")) {
			logData = "REMOTE LOG OFF : " + getLogOnOffLog(strParam2) + " log off from "+strWho;
		}
		else  if(strType.equals("12")) {
			// The helper's text ends with "by " or " : ", and strWho is appended after it. For
			// example, subcode 0 with strWho "operator" gives "RECORD SETUP CHANGED : Record mode
			// is changed by operator".
			logData = getRecordSetupChangeLog(strParam2) + strWho;
		}
		else  if(strType.equals("13")) {
			// Unlike type 12, strWho is handed to the helper, because subcodes 25 and 27 place the
			// name in the middle of the sentence.
			logData = getSystemSetupChangeLog(strParam2, strWho);
		}
		else  if(strType.equals("14")) {
			if(strParam2.equals("1")) {
				// Adds one to the incoming channel index, so strParam1 "0" gives ch "1". This type
				// does not check strParam1 with isNumeric, so a value that does not parse as an
				// int makes Integer.valueOf throw NumberFormatException.
				ch = Integer.toString(Integer.valueOf(strParam1) +1);
				logData = "An Alarm signal is detected on "+ch;
			}
			else if(strParam2.equals("0")) {
				ch = Integer.toString(Integer.valueOf(strParam1) +1);
				logData = "An Alarm signal "+ch+" is returned to nomal state";
			}
		}
		else  if(strType.equals("15")) {
			// Converts strParam1 only when it is all digits. Otherwise ch stays null and the
			// message carries the text null where the channel would be.
			if(isNumeric(strParam1)) {
				ch = Integer.toString(Integer.valueOf(strParam1) +1);
			}
			// Subcode 1 reports detection and subcode 0 reports the return to normal; any other
			// subcode leaves logData null.
			if(strParam2.equals("1")) {
				logData = "A motion event is detected on "+ch;
			}
			else if(strParam2.equals("0")) {
				logData = "A motion event of "+ch+" is returned to normal state ";
			}
		}
		else  if(strType.equals("16")) {
			if(isNumeric(strParam1)) {
				ch = Integer.toString(Integer.valueOf(strParam1) +1);
			}
			// No subcode is consulted; types 16 and 17 always produce a message, with the channel
			// shifted by one when strParam1 is numeric.
			logData = "A video-loss is detected on "+ch;
		}
		else  if(strType.equals("17")) {
			if(isNumeric(strParam1)) {
				ch = Integer.toString(Integer.valueOf(strParam1) +1);
			}
			logData = "A video-in of "+ch+" is returned to normal state";
		}
		else  if(strType.equals("18")) {
			if(isNumeric(strParam1)) {
				ch = Integer.toString(Integer.valueOf(strParam1) +1);
			}
			// Subcodes 0, 1 and 2 select the tamper kind; any other subcode leaves logData null.
			if(strParam2.equals("0")) {
				logData = " Tamper Detected "+ch + " : REDIRECTION";
			}
			else if (strParam2.equals("1")) {
				logData = " Tamper Detected "+ch + " : BLOCKAGE";
			}
			else if (strParam2.equals("2")) {
				logData = " Tamper Detected "+ch + " : DEFOCUSING";
			}
		}
		else  if(strType.equals("19")) {
			// Rewrites storage location "0" or "1" to a word; any other value is printed exactly
			// as given.
			if(strParam1.equals("0")) {
				strParam1 = "INTERNAL";
			}
			else if(strParam1.equals("1")) {
				strParam1 = "EXTERNAL";
			}
			// Subcodes 0 and 1 give two wordings that both include the location resolved above.
			if(strParam2.equals("0")) {
				logData = "S.M.A.R.T. warning is detected on "+strParam1;
			}
			else if(strParam2.equals("1")) {
				logData = "S.M.A.R.T. WARNING : "+strParam1 + " STORAGE";
			}
		}
		else  if(strType.equals("20")) {
			if(strParam1.equals("0")) {
				strParam1 = "INTERNAL";
			}
			else if(strParam1.equals("1")) {
				strParam1 = "EXTERNAL";
			}
			// Subcodes 0 and 6 to 9 ignore the location and subcodes 1 to 5 append it; a subcode
			// outside 0 to 9 leaves logData null.
			if(strParam2.equals("0")) {
				logData = "No Disk";
			}
			else if(strParam2.equals("1")) {
				logData = "New HDD disk is added in "+strParam1;
			}else if(strParam2.equals("2")) {
				logData = "New HDD disk is added in "+strParam1;
			}else if(strParam2.equals("3")) {
				logData = "I/O interfaces occured an error in "+strParam1;
			}else if(strParam2.equals("4")) {
				logData = "HDD UNC error is detected in "+strParam1;
			}else if(strParam2.equals("5")) {
				logData = "HDD UNC error is recovered in "+strParam1;
			}else if(strParam2.equals("6")) {
				logData = "Storage space is exhausted";
			}else if(strParam2.equals("7")) {
				logData = "Disk write mode is changed to Limit mode";
			}else if(strParam2.equals("8")) {
				logData = "Disk write mode is changed to Overwrite mode";
			}else if(strParam2.equals("9")) {
				logData = "Disk write mode is changed to the Write once mode";
			}
		}
		else  if(strType.equals("21")) {
			if(strParam1.equals("0")) {
			}
			else if(strParam1.equals("1")) {
			}
			// The disk name in the text comes from strParam2, and strParam1 does not change the
			// output.
			logData = "The "+strParam2+" disk is full";
		}
		else  if(strType.equals("22")) {
			if(strParam1.equals("0")) {
				strParam1 = "INTERNAL";
			}
			else if(strParam1.equals("1")) {
				strParam1 = "EXTERNAL";
			}
			// Same "0"/"1" location rewrite as types 19 and 20. The message is always set, so
			// strParam2 plays no part here.
			logData = "Overwriting is started in "+strParam1;
		}
		else  if(strType.equals("23")) {
			if(isNumeric(strParam1)) {
				ch = Integer.toString(Integer.valueOf(strParam1) +1);
			}
			// Types 23 and 24 differ only in the start flag. For example, strParam1 "2" with
			// strParam2 "1" gives "Camera 3 starts alarm recording" for type 23 and "Camera 3
			// stops alarm recording" for type 24.
			logData = getRecordLog(strParam2, ch, true);
		}
		else  if(strType.equals("24")) {
			if(isNumeric(strParam1)) {
				ch = Integer.toString(Integer.valueOf(strParam1) +1);
			}
			logData = getRecordLog(strParam2, ch, false);
		}
		else  if(strType.equals("25")) {
			// strParam2 picks the message, and strParam1 fills in the recipient, user, reading,
			// zone or range where the text has a slot for one. Several subcodes ignore strParam1.
			if(strParam2.equals("0")) {
				logData = "An email is sent to "+strParam1;
			}
			else if(strParam2.equals("1")) {
				logData = "Burning is started(" +strParam1 + ")";
			}
			else if(strParam2.equals("2")) {
				logData = "Burning is stopped(" +strParam1 + ")";
			}
			else if(strParam2.equals("3")) {
				logData = "Restoring to factory default is performed by "+strParam1;
			}
			else if(strParam2.equals("4")) {
				logData = "The system data are saved by "+strParam1;
			}
			else if(strParam2.equals("5")) {
				logData = "The system data are loaded by "+strParam1;
			}
			else if(strParam2.equals("6")) {
				logData = "No video input is detected on "+strParam1;
			}
			else if(strParam2.equals("7")) {
				logData = "Failure in CPU fan";
			}
			else if(strParam2.equals("8")) {
				logData = "Current RPM of CPU fan : "+strParam1;
			}
			else if(strParam2.equals("9")) {
				logData = "Failure in system fan";
			}
			else if(strParam2.equals("10")) {
				logData = "Current RPM of system fan : "+strParam1;
			}
			else if(strParam2.equals("11")) {
				logData = "Problem with CPU termperature";
			}
			else if(strParam2.equals("12")) {
				logData = "Current CPU temperature : "+strParam1;
			}
			else if(strParam2.equals("13")) {
				logData = "Problem with system temperature";
			}
			else if(strParam2.equals("14")) {
				logData = "Current system termperature: "+strParam1;
			}
			else if(strParam2.equals("15")) {
				logData = "RTC battery fail";
			}
			else if(strParam2.equals("16")) {
				logData = "Fail to synchronize the system time with NTP server";
			}
			else if(strParam2.equals("17")) {
				logData = "System time is synchronized with NTP server";
			}
			else if(strParam2.equals("18")) {
				logData = strParam1 +" is failed to log on to system";
			}
			else if(strParam2.equals("19")) {
				logData = "All windows are automatically closed by auto-logout";
			}
			else if(strParam2.equals("20")) {
				logData = "The system timezone is changed to "+strParam1;
			}
			else if(strParam2.equals("21")) {
				logData = "The system language is changed to "+strParam1;
			}
			else if(strParam2.equals("22")) {
				logData = "The data is reserved("+strParam1+")";
			}
			else if(strParam2.equals("23")) {
				logData = "The reserved data is removed.("+strParam1+")";
			}
			else if(strParam2.equals("24")) {
				logData = "POE FAIL.("+strParam1+")";
			}
			else if(strParam2.equals("25")) {
				// Subcode 25 sets an empty string, so getLogData returns "" rather than null for
				// it.
				logData = "";
			}
			else if(strParam2.equals("26")) {
				logData = "Erased range : ("+strParam1+")";
			}
		}
		else  if(strType.equals("28")) {
			// Network events. Depending on the subcode, strParam1 is inserted as a camera, port or
			// IP address; subcodes outside 0 to 20 leave logData null.
			if(strParam2.equals("0")) {
				logData = "The WAN port is connected";
			}
			else if(strParam2.equals("1")) {
				logData = "The WAN port is disconnected";
			}
			else if(strParam2.equals("2")) {
				logData = "The LAN port is connected";
			}
			else if(strParam2.equals("3")) {
				logData = "The LAN port is disconnected";
			}
			else if(strParam2.equals("4")) {
				logData = "Camera "+strParam1 +" is linked";
			}
			else if(strParam2.equals("5")) {
				logData = "The camera "+strParam1 +" is unlinked";
			}
			else if(strParam2.equals("6")) {
				logData = "Camera connection "+strParam1 +" is time-out";
			}
			else if(strParam2.equals("7")) {
				logData = "Unknown device is detected in port "+strParam1;
			}
			else if(strParam2.equals("8")) {
				logData = "IP address "+strParam1 +" conflicted";
			}
			else if(strParam2.equals("9")) {
				logData = "IP address is changed to " +strParam1;
			}
			else if(strParam2.equals("10")) {
				logData = "The IP address "+strParam1 +" is allocated from DHCP server";
			}
			else if(strParam2.equals("11")) {
				logData = "The IP address "+strParam1 +" is reallocated from DHCP server";
			}
			else if(strParam2.equals("12")) {
				logData = "Fail to get an IP address from DHCP server";
			}
			else if(strParam2.equals("13")) {
				logData = "Detected network attack";
			}
			else if(strParam2.equals("14")) {
				logData = "Detected DNS error";
			}
			else if(strParam2.equals("15")) {
				logData = "Detected gateway error";
			}
			else if(strParam2.equals("16")) {
				logData = "Fail to update DDNS information";
			}
			else if(strParam2.equals("17")) {
				logData = "Detected WAN connection failure";
			}
			else if(strParam2.equals("18")) {
				logData = "Fail to send e-mail transmission";
			}
			else if(strParam2.equals("19")) {
				logData = "Fail to get time from NTP server";
			}
			else if(strParam2.equals("20")) {
				logData = "The remote user "+strParam1+" failed to log on";
			}
		}
		else if(strType.equals("29")) {
			// Each of subcodes 0 to 16 ends its message with strParam1 as given, without the +1
			// channel shift that earlier types apply.
			if(strParam2.equals("0")) {
				logData = "IP camera device is ready on "+strParam1;
			}
			else if(strParam2.equals("1")) {
				logData = "IP camera device is disconnected from "+strParam1;
			}
			else if(strParam2.equals("2")) {
				logData = "Reset IP camera "+strParam1;
			}
			else if(strParam2.equals("3")) {
				logData = "Unknown devices is detected on "+strParam1;
			}
			else if(strParam2.equals("4")) {
				logData = "IP camera connection is failed on "+strParam1;
			}
			else if(strParam2.equals("5")) {
				logData = "IP camera logon is failed on "+strParam1;
			}
			else if(strParam2.equals("6")) {
				logData = "IP camera configuration is failed on "+strParam1;
			}
			else if(strParam2.equals("7")) {
				logData = "Unsupported camera is detected on "+strParam1;
			}
			else if(strParam2.equals("8")) {
				logData = "No response from IP camera "+strParam1;
			}
			else if(strParam2.equals("9")) {
				logData = "No marked RTP packet "+strParam1;
			}
			else if(strParam2.equals("10")) {
				logData = "RTSP sync corrupted on "+strParam1;
			}
			else if(strParam2.equals("11")) {
				logData = "Temporal memory shortage "+strParam1;
			}
			else if(strParam2.equals("12")) {
				logData = "Temporal cmem shortage "+strParam1;
			}
			else if(strParam2.equals("13")) {
				logData = "Incompensable from system time "+strParam1;
			}
			else if(strParam2.equals("14")) {
				logData = "Abnormal timestamp is detected "+strParam1;
			}
			else if(strParam2.equals("15")) {
				logData = "Packet loss "+strParam1;
			}
			else if(strParam2.equals("16")) {
				logData = "Frame loss "+strParam1;
			}
		}
		else  {
			// Types with no branch, such as 26, 27 or any value above 29, produce no message.
			logData = null;
		}
	}

	/**
	 * Returns the shifted channel computed in the constructor, or null when the type set none.
	 */
	public String getCh() {
		return ch;
	}
	/**
	 * Returns the message built once in the constructor; callers must handle null as well as the
	 * empty string.
	 */
	public String getLogData() {
		return logData;
	}

	/**
	 * True only for a non-empty string in which every character passes Character.isDigit; null,
	 * "", a sign or a decimal point give false. A long digit string such as "99999999999" still
	 * passes, and then Integer.valueOf throws NumberFormatException on overflow.
	 */
	private boolean isNumeric(String str){
		boolean isNumeric = false;

		if(str != null && !str.equals("") ){
			isNumeric = true;

			int length = str.length();
			// Scans left to right and stops at the first non-digit.
			for(int i=0; i<length; i++){
				if(!Character.isDigit(str.charAt(i))){
					isNumeric = false;
					break;
				}
			}
		}
		return isNumeric;
	}

	/**
	 * Maps screen subcodes 0 to 4 to a label that already ends in " : ", so the caller's text
	 * reads, for example, "LOCAL LOG ON : SEARCH :  opened by x". A null or other subcode returns
	 * null.
	 */
	private String getLogOnOffLog(String strParam2){
		String LogOnOff;

		if( strParam2 == null )
			LogOnOff = null;
		else if( strParam2.equals("0"))
			LogOnOff = "LIVE DISPLAY : ";
		else if(strParam2.equals("1"))
			LogOnOff = "SEARCH : ";
		else if(strParam2.equals("2"))
			LogOnOff = "ARCHIVING : ";
		else if(strParam2.equals("3"))
			LogOnOff = "SYSTEM SETUP : ";
		else if(strParam2.equals("4"))
			LogOnOff = "RECORD SETUP : ";
		else
			LogOnOff = null;

		return LogOnOff;
	}

	/**
	 * Recognises only subcodes 0, 7 and 14 to 23; any other value, or null, returns null. Each
	 * text is left open for the caller to append the user name.
	 */
	private String getRecordSetupChangeLog(String strParam2) {
		String recordSetupChange;

		if(strParam2 == null)
			recordSetupChange = null;
		else if(strParam2.equals("0"))
			recordSetupChange ="RECORD SETUP CHANGED : Record mode is changed by ";
		else if(strParam2.equals("7"))
			recordSetupChange ="RECORD SETUP CHANGED : The parameter of panic record is changed by ";
		else if(strParam2.equals("14"))
			recordSetupChange ="RECORD SETUP CHANGED : The parameter of continuous record is changed by ";
		else if(strParam2.equals("15"))
			recordSetupChange ="RECORD SETUP CHANGED : The schedule of continuous record is changed by ";
		else if(strParam2.equals("16"))
			recordSetupChange ="RECORD SETUP CHANGED : The parameter of alarm record is changed by ";
		else if(strParam2.equals("17"))
			recordSetupChange ="RECORD SETUP CHANGED : The schedule of alarm record is changed by ";
		else if(strParam2.equals("18"))
			recordSetupChange ="RECORD SETUP CHANGED : CONTINUOUS/MOTION RECORD PARAMETER : ";
		else if(strParam2.equals("19"))
			recordSetupChange ="RECORD SETUP CHANGED : CONTINUOUS/MOTION RECORD SCHEDULE : ";
		else if(strParam2.equals("20"))
			recordSetupChange ="RECORD SETUP CHANGED : The parameter of motion record is changed by ";
		else if(strParam2.equals("21"))
			recordSetupChange ="RECORD SETUP CHANGED : The schedule of motion record is changed by ";
		else if(strParam2.equals("22"))
			recordSetupChange ="RECORD SETUP CHANGED : The parameter of network streaming is changed by ";
		else if(strParam2.equals("23"))
			recordSetupChange ="RECORD SETUP CHANGED : The schedule of network streaming is changed by ";
		else
			recordSetupChange = null;

		return recordSetupChange;
	}

	/**
	 * Builds the whole sentence, including who. The recognised subcodes are 0 to 7, 9, 10, 13, 15
	 * to 22, 24 to 29, 31 to 44 and 46 to 49; any other value, or null, returns null.
	 */
	private String getSystemSetupChangeLog(String strParam2, String who) {
		String systemSetupChange;

		if( strParam2 == null)
			systemSetupChange = null;
		else if(strParam2.equals("0"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The camera title is changed by "+who);
		else if(strParam2.equals("1"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : CAMERA COLOR  : "+who);
		else if(strParam2.equals("2"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : CAMERA PTZ : "+who);
		else if(strParam2.equals("3"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : CAMERA OSD : "+who);
		else if(strParam2.equals("4"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The alarm sensor configuration is changed by "+who);
		else if(strParam2.equals("5"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The video-loss event configuration is changed by "+who);
		else if(strParam2.equals("6"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The motion event configuration is changed by "+who);
		else if(strParam2.equals("7"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : STORAGE EVENT : "+who);
		else if(strParam2.equals("9"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : EVENT ACTION ALRAM OUT : "+who);
		else if(strParam2.equals("10"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : EVENT ACTION E-MAIL NOTIFICATION : "+who);
		else if(strParam2.equals("13"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : EVENT ACTION BUZZER : "+who);
		else if(strParam2.equals("15"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : DISLAY MAIN DISPLAY : "+who);
		else if(strParam2.equals("16"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : DISPLAY SPOT1# : "+who);
		else if(strParam2.equals("17"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : DISPLAY SPOT2# : "+who);
		else if(strParam2.equals("18"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : DISPLAY SPOT3# : "+who);
		else if(strParam2.equals("19"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : DISPLAY SPOT4# : "+who);
		else if(strParam2.equals("20"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The audio configuration is changed by "+who);
		else if(strParam2.equals("21"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The user data is changed by "+who);
		else if(strParam2.equals("22"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The user group data is changed by "+who);
		else if(strParam2.equals("24"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The email configuration is changed by "+who);
		else if(strParam2.equals("25"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : "+who+" opened the system information");
		else if(strParam2.equals("26"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The date/time configuration is changed by "+who);
		else if(strParam2.equals("27"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : "+who+" opened the information of the disk");
		else if(strParam2.equals("28"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The covert configuration is changed by "+who);
		else if(strParam2.equals("29"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The motion detecting configuration is changed by "+who);
		else if(strParam2.equals("31"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The system management configuration is changed by "+who);
		else if(strParam2.equals("32"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : CAMERA AUDIO MAPPING : "+who);
		else if(strParam2.equals("33"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The OSD configuration is changed by "+who);
		else if(strParam2.equals("34"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The monitor configuration is changed by "+who);
		else if(strParam2.equals("35"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The buzzer configuration is changed by "+who);
		else if(strParam2.equals("36"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The control device configuration is changed by "+who);
		else if(strParam2.equals("37"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The configuration for auto-logout is changed by "+who);
		else if(strParam2.equals("38"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The IP configuration is changed by "+who);
		else if(strParam2.equals("39"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The DDNS configuration is changed by "+who);
		else if(strParam2.equals("40"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The camera image configuration is changed by "+who);
		else if(strParam2.equals("41"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The display sequence configuration is changed by "+who);
		else if(strParam2.equals("42"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The text-in device configuration is changed by "+who);
		else if(strParam2.equals("43"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The S.M.A.R.T. configuration is changed by "+who);
		else if(strParam2.equals("44"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The S.M.A.R.T. configuration is changed by "+who);
		else if(strParam2.equals("46"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The event configuration for notifying is changed by "+who);
		else if(strParam2.equals("47"))
			systemSetupChange = ( "SYSTEM SETUP CHANGED : The alarm out configuration is changed by "+who);
		else if(strParam2.equals("48"))
			systemSetupChange = ( " The live layout configuration is changed by "+who);
		else if(strParam2.equals("49"))
			systemSetupChange = ( " The tamper configuration is changed by "+who);
		else
			systemSetupChange = null;

		return systemSetupChange;
	}

	/**
	 * Subcode 3 ignores both ch and startFlag.
	 */
	private String getRecordLog(String strParam2, String ch, boolean startFlag) {
		String recordLog;
		// The verb is fixed once from startFlag before the subcode is examined, and the camera
		// sentences then reuse it.
		String start = "starts";
		if(!startFlag)
			start = "stops";

		// A null subcode, or one outside 0 to 4, returns null.
		if( strParam2 == null)
			recordLog = null;
		else if(strParam2.equals("0"))
			recordLog = ( "Camera "+ ch + " "+ start +" continuous recording" );
		else if(strParam2.equals("1"))
			recordLog = ( "Camera "+ ch + " "+ start + " alarm recording");
		else if(strParam2.equals("2"))
			recordLog = ( "Camera "+ ch + " "+ start + " motion recording");
		else if(strParam2.equals("3"))
			recordLog = ( "U.EVT. RECORDING ");
		else if(strParam2.equals("4"))
			recordLog = ( "Camera "+ ch + " "+ start + " panic recording");
		else
			recordLog = null;

		return recordLog;
	}
}
