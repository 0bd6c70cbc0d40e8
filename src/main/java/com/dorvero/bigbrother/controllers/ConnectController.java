/*
 * Checks and sets up a connection to a streaming box over its HTTP API, and keeps what it learns
 * in static ITX fields that other code reads. checkConnection runs the steps in order.
 * getLiveStatus reads the live status reply, the authority flags, the per-channel arrays and the
 * sysdb counters. hasAuthority then tests the flags, getMacAddress fetches the MAC address,
 * ITX.seed is built, and isSetDVRInfo loads info.js. checkResponse turns each parsed reply map
 * into a result code and stores responseMsg. Connections themselves come from SQLite rows through
 * DBAdapter, or from a Pdc proxy started for a MAC address, whose handle and running flag this
 * object holds.
 */
package com.dorvero.bigbrother.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;
import com.dallaria.utils.ITX_SEED;
import com.nomad.pdc.Pdc;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage connection state to Streaming IP Box.
 * 
 */
public class ConnectController extends BaseController {

	// Success to connect
	public static final int SUCCESS_TO_CONNECT = 0;

	// Fail to connect
	public static final int DEVICE_RESOURCE_FULL = 1;
	/**
	 * Codes 1 to 4 match return codes 0x00000001 to 0x00000004 in checkResponse. FAIL_TO_CONNECT
	 * covers every other failure: no status code, a status other than 200, or a missing or unknown
	 * return code.
	 */
	public static final int DEVICE_INTERNAL_ERR = 2;
	public static final int REQ_PARAMETER_ERR = 3;
	public static final int AUTHENTICATION_ERR = 4;
	public static final int FAIL_TO_CONNECT = 5;

	/**
	 * Values passed to hasAuthority. Each one selects a pair of ITX flags (a manager flag and a
	 * user flag), and any other value is denied.
	 */
	public static final int REMOTE_AUTHORITY = 0;
	public static final int ARCHIVE_AUTHORITY = 1;
	public static final int PTZ_AUTHORITY = 2;
	public static final int SEARCH_AUTHORITY = 3;
	public static final int SETUP_AUTHORITY = 4;

	final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Last Connection built by setConnection or setConnectionForSequrinet. setConnection returns
	 * this field, so a call with rowId <= 0 hands back whatever an earlier call left here, or
	 * null.
	 */
	Connection conn;
	private String dvrServerName;
	private String url;
	private int httpPort;
	private int rtspPort;
	private String userId;
	private String userPw;
	private int auto_login;
	/**
	 * Overwritten by every checkResponse call, including the ones inside getMacAddress and
	 * checkPermission, so it describes the most recently checked reply.
	 */
	private String responseMsg;
	private long rowId;

	/**
	 * Handle returned by Pdc.pdc_proxy_start and stored even when it is negative. pdc_finalize
	 * stops whatever value is held, which is 0 before any proxy was started.
	 */
	public int mHandle = 0;
	/**
	 * Set true only after a proxy Connection has been built; pdc_finalize clears it.
	 */
	private boolean isPdcRunning = false;

	/************* DB Connection *************/
	DBAdapter da;
	/*****************************************/

	Context context;

	protected static ConnectController connectionController = null;

	private static boolean USE_DEBUG = false;

	/**
	 * Keeps the Context so setConnectionForSequrinet can read SharedPreferences. The constructor
	 * is public, so instances can also be made outside getInstance.
	 */
	public ConnectController(Context ctx) {

		da = DBAdapter.getInstance(ctx);

		context = ctx;
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance. The Context given to
	 * later calls is ignored.
	 */
	public static synchronized ConnectController getInstance(Context ctx) {
		if (connectionController == null) {
			connectionController = new ConnectController(ctx);
		}
		return connectionController;
	}

	/**
	 * Reset & Set Connection info with Live Status XML.
	 * 
	 * @param conn
	 *            : Connection
	 * @param userAuthToCheck
	 *            : int
	 * @return int
	 */
	public synchronized int checkConnection(Connection conn, int userAuthToCheck) {
		int returnValue = -1;

		DEBUG("Start checkConnection");
		// Live status
		returnValue = Integer.valueOf(getLiveStatus(conn));

		// Any failure code from getLiveStatus is returned unchanged; only success goes on to the
		// authority, MAC and info.js steps.
		if (returnValue == SUCCESS_TO_CONNECT) {
			// Reads the ITX authority flags that getLiveStatus has just filled, either from the
			// live reply or through checkPermission.
			if (hasAuthority(userAuthToCheck)) {
				// Null when the system setup request fails or its reply has no macaddr, and that
				// ends in FAIL_TO_CONNECT.
				ITX.macaddr = getMacAddress(conn);

				if (ITX.macaddr != null) {
					// The seed combines the credentials with the device MAC and is replaced on
					// each check that gets this far.
					ITX.seed = new ITX_SEED(conn.getUserId(), conn.getUserPw(),
							ITX.macaddr);

					// Missing info.js fields fail the whole check even after authority passed.
					// getLiveStatus may already have loaded info.js when the sysdb counters
					// changed, so it can be fetched twice in one check.
					if (isSetDVRInfo(conn)) {
						returnValue = SUCCESS_TO_CONNECT;
					} else {
						returnValue = FAIL_TO_CONNECT;
					}
				} else {
					returnValue = FAIL_TO_CONNECT;
				}
			} else {
				returnValue = AUTHENTICATION_ERR;
			}
		}

		DEBUG("End checkConnection returnValue : " + returnValue);

		// Example: live status succeeds, loginGroup is "USER", remoteUsr is 1 and archUsr is 0;
		// checking ARCHIVE_AUTHORITY returns AUTHENTICATION_ERR (4).
		return returnValue;
	}

	/**
	 * Get RTSP port.
	 * 
	 * @return int
	 */
	public int getRtspPort() {
		return this.rtspPort;
	}

	/**
	 * Get Response Messege.
	 * 
	 * @return String
	 */
	public String getResponseMsg() {
		return this.responseMsg;
	}

	/**
	 * Check response
	 *
	 * @return int 0=Success,1=DEVICE_RESOURCE_FULL,2=DEVICE_INTERNAL_ERR,
	 * 3=REQ_PARAMETER_ERR,4=AUTHENTICATION_ERR,5=FAIL_TO_CONNECT
	 */
	public int checkResponse(Map<String, String> map) {
		int returnValue = -1;

		DEBUG("Start checkResponse");

		// Keys of the map built by the controllers' reply parsers; any of them may be absent.
		String response_status_code = map.get("response_status_code");
		String response_status = map.get("response_status");
		String return_code = map.get("return_code");
		String return_msg = map.get("return_msg");

		// If XML structure is wrong
		if (response_status_code == null) {
			// No status code means the reply was not parsed as expected. The message becomes
			// return_msg, which can itself be null.
			this.responseMsg = return_msg;
			returnValue = FAIL_TO_CONNECT;
		} else {
			// If XML contains status code
			if (response_status_code.equals("200")) {
				// If XML structure is wrong
				if (return_code == null) {
					this.responseMsg = null;
					returnValue = FAIL_TO_CONNECT;
				} else {
					// Exact string comparison, so a code must match the eight-digit hex form.
					// Example: "0x00000003" gives REQ_PARAMETER_ERR (3) and its message.
					if (return_code.equals("0x00000000")) {
						// SUCCESS REQ
						this.responseMsg = "HTTP API Request success.";
						returnValue = SUCCESS_TO_CONNECT;
					} else if (return_code.equals("0x00000001")) {
						// Streaming IP Box Resource full.
						this.responseMsg = "Device Resource full.";
						returnValue = DEVICE_RESOURCE_FULL;
					} else if (return_code.equals("0x00000002")) {
						// Streaming IP Box INTERNAL ERROR
						this.responseMsg = "Device internal error.";
						returnValue = DEVICE_INTERNAL_ERR;
					} else if (return_code.equals("0x00000003")) {
						// HTTP API Request Parameter error
						this.responseMsg = "HTTP API Request Parameter error";
						returnValue = REQ_PARAMETER_ERR;
					} else if (return_code.equals("0x00000004")) {
						// HTTP API Request Authe error
						this.responseMsg = "HTTP API Request Authetincation error.";
						returnValue = AUTHENTICATION_ERR;
					} else {
						// Unknown return code
						this.responseMsg = null;
						returnValue = FAIL_TO_CONNECT;
					}
				}
			} else {
				// If XML's response status code is not 200
				this.responseMsg = "Response Messages : "
						+ response_status_code + " - " + response_status;
				// Example: status code "401" gives the message "Response Messages : 401 - "
				// followed by the reply's status text, and the result FAIL_TO_CONNECT.
				returnValue = FAIL_TO_CONNECT;
			}
		}

		DEBUG("End checkResponse returnValue : " + returnValue);

		return returnValue;
	}

	/**
	 * Reset DVR info(DVR->Application).
	 * 
	 * @param conn
	 *            : Connection
	 * @return boolean
	 */
	public boolean isSetDVRInfo(Connection conn) {
		// Starts true and is cleared by any missing field. Later fields are still read, so a
		// partial info.js updates every ITX field it does contain.
		boolean returnValue = true;

		DEBUG("Start isSetDVRInfo");

		// Local name that shadows the url field, so the stored host is not touched here.
		String url = "/info/info.js";
		String STATUS_OK = "200";

		// get info.js
		Map<String, String> infoMap = getResponse(conn.getHost(),
				conn.getHttpPort(), url, conn.getUserId(), conn.getUserPw());

		// A missing status code becomes "" so the comparison below cannot throw on null.
		String response_status_code = "";
		if (infoMap.get("response_status_code") == null) {
			response_status_code = "";
		} else {
			response_status_code = infoMap.get("response_status_code");
		}

		// A non-200 reply returns before any ITX field is changed.
		if (!response_status_code.equals(STATUS_OK)) {
			returnValue = false;
			logger.error("Fail to connect info.js : " + response_status_code);
			return returnValue;
		}

		// Reset first so that only the STM or IPX branch leaves adaptive streaming on.
		ITX.isSupportAdaptiveStream = false;
		if (infoMap.get("INFO_MODEL") != null) {
			ITX.infoModel = infoMap.get("INFO_MODEL");
			ITX.modelName = infoMap.get("INFO_MODEL").toUpperCase();

			// Derive model type from the model name
			if (Pattern.matches(".*STM.*", infoMap.get("INFO_MODEL")
					.toUpperCase())
					|| Pattern.matches(".*IPX.*", infoMap.get("INFO_MODEL")
							.toUpperCase())) {
				// The patterns are tried top down and the first match wins; Pattern.matches needs
				// the whole string to match. Example: "ATM_1234D" gives 3, "ATM_1234" gives 0, and
				// "UTM_1234" falls through to the UTM catch-all and gives 1. "UTM4G_1234" also
				// gives 1 that way.
				ITX.modelType = 3;
				ITX.isSupportAdaptiveStream = true;
			} else if (Pattern.matches(".*HDI.*", infoMap.get("INFO_MODEL")
					.toUpperCase())
					|| Pattern.matches(".*HDS.*", infoMap.get("INFO_MODEL")
							.toUpperCase())
					|| Pattern.matches(".*HDY.*", infoMap.get("INFO_MODEL")
							.toUpperCase())) {
				// Same type as the STM and IPX models, but adaptive streaming stays off.
				ITX.modelType = 3;
			} else if (Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]D", infoMap
					.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 3;
			} else if (Pattern.matches(".*UTM_[0-9][0-9][0-9][0-9]D", infoMap
					.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 3;
			} else if (Pattern.matches(".*UTM4G_[0-9][0-9][0-9][0-9]D", infoMap
					.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 3;
			} else if (Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]D", infoMap
					.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 3;
			} else if (Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]", infoMap
					.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 0;
			} else if (Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]", infoMap
					.get("INFO_MODEL").toUpperCase())) {
				ITX.modelType = 0;
			} else if (Pattern.matches(".*OTM.*", infoMap.get("INFO_MODEL")
					.toUpperCase())
					|| Pattern.matches(".*SNF.*", infoMap.get("INFO_MODEL")
							.toUpperCase())) {
				ITX.modelType = 2;
			} else if (Pattern.matches(".*UTM.*", infoMap.get("INFO_MODEL")
					.toUpperCase())) {
				ITX.modelType = 1;
			} else if (Pattern.matches(".*NVS.*", infoMap.get("INFO_MODEL")
					.toUpperCase())) {
				// The NVS branch and the final else both give type 3.
				ITX.modelType = 3;
			} else {
				ITX.modelType = 3;
			}
		} else {
			// Without INFO_MODEL, modelType and the model names keep the values from an earlier
			// call.
			returnValue = false;
		}

		// pRef is false for types 0 and 1 and true otherwise, including a type left over from an
		// earlier call.
		ITX.pRef = (ITX.modelType == 0 || ITX.modelType == 1) ? false : true;

		if (infoMap.get("INFO_VENDOR") != null) {
			ITX.infoVendor = infoMap.get("INFO_VENDOR");
		} else {
			returnValue = false;
		}

		if (infoMap.get("INFO_DVRREADY") != null) {
			ITX.infoDVRReady = Validator.stringToInt(infoMap
					.get("INFO_DVRREADY"));
		} else {
			returnValue = false;
		}

		if (infoMap.get("INFO_DVRSTATUS") != null) {
			ITX.infoDVRStatus = Validator.stringToInt(infoMap
					.get("INFO_DVRSTATUS"));
		} else {
			returnValue = false;
		}

		if (infoMap.get("INFO_DVRCHANNEL") != null) {
			ITX.infoDVRChannel = Validator.stringToInt(infoMap
					.get("INFO_DVRCHANNEL"));
		} else {
			returnValue = false;
		}

		if (infoMap.get("INFO_DISCONNECTRESON") != null) {
			ITX.infoDisconnectReson = Validator.stringToInt(infoMap
					.get("INFO_DISCONNECTRESON"));
		} else {
			returnValue = false;
		}

		if (infoMap.get("INFO_LANGUAGE") != null) {
			ITX.infoLanguage = infoMap.get("INFO_LANGUAGE");
		} else {
			returnValue = false;
		}

		if (infoMap.get("INFO_TIMEZONE") != null) {
			ITX.infoTimeZone = Validator.stringToInt(infoMap
					.get("INFO_TIMEZONE"));
		} else {
			returnValue = false;
		}

		// The pattern is built in two parts, date then time. Example: INFO_DATEFORMAT 2 and
		// INFO_TIMEFORMAT 0 give "dd/MM/yyyy HH:mm:ss". Unknown values fall back to yyyy/MM/dd and
		// the 12-hour form.
		StringBuffer dateFormat = new StringBuffer();
		if (infoMap.get("INFO_DATEFORMAT") != null) {
			ITX.infoDateFormat = Validator.stringToInt(infoMap
					.get("INFO_DATEFORMAT"));

			switch (ITX.infoDateFormat) {
			case 0:
				dateFormat.append("yyyy/MM/dd");
				break;
			case 1:
				dateFormat.append("MM/dd/yyyy");
				break;
			case 2:
				dateFormat.append("dd/MM/yyyy");
				break;
			default:
				dateFormat.append("yyyy/MM/dd");
				break;
			}
		} else {
			returnValue = false;
		}

		if (infoMap.get("INFO_TIMEFORMAT") != null) {
			ITX.infoTimeFormat = Validator.stringToInt(infoMap
					.get("INFO_TIMEFORMAT"));

			switch (ITX.infoTimeFormat) {
			case 0:
				dateFormat.append(" HH:mm:ss");
				break;
			case 1:
				dateFormat.append(" hh:mm:ss a");
				break;
			default:
				dateFormat.append(" hh:mm:ss a");
				break;
			}
		} else {
			returnValue = false;
		}

		// ITX.sf is replaced only when every field checked up to here was present, so a missing
		// date or time format keeps the old formatter.
		if (returnValue) {
			ITX.sf = new SimpleDateFormat(dateFormat.toString());
		}

		if (infoMap.get("INFO_DST") != null) {
			ITX.infoDst = Validator.stringToInt(infoMap.get("INFO_DST"));
		} else {
			returnValue = false;
		}

		if (infoMap.get("INFO_CAMTYPE") != null) {
			ITX.infoCamType = infoMap.get("INFO_CAMTYPE");
		} else {
			returnValue = false;
		}

		if (infoMap.get("INFO_RTSPPORT") != null) {
			ITX.infoRTSPPort = Validator.stringToInt(infoMap
					.get("INFO_RTSPPORT"));
		} else {
			returnValue = false;
		}

		// The arrays were sized by getLiveStatus from the act_vloss length, but the loop runs to
		// INFO_DVRCHANNEL from info.js. Example: 4 arrays slots and 8 channels means keys 4 to 7
		// are still required but are not stored.
		int covertChCount = (ITX.infoCovertCh == null) ? 0
				: ITX.infoCovertCh.length;
		int camTitleCount = (ITX.infoCamTitle == null) ? 0
				: ITX.infoCamTitle.length;

		for (int i = 0; i < ITX.infoDVRChannel; i++) {
			if (infoMap.get("INFO_COVERTCH[" + i + "]") != null) {
				if (i < covertChCount) {
					ITX.infoCovertCh[i] = Validator.stringToInt(infoMap
							.get("INFO_COVERTCH[" + i + "]"));
				}
			} else {
				returnValue = false;
			}

			if (infoMap.get("INFO_CAMTITLE[" + i + "]") != null) {
				if (i < camTitleCount) {
					ITX.infoCamTitle[i] = infoMap
							.get("INFO_CAMTITLE[" + i + "]");
				}
			} else {
				returnValue = false;
			}
		}

		if (infoMap.get("INFO_CAMTITLE_ON") != null) {
			ITX.infoCamTitleOn = Validator.stringToInt(infoMap
					.get("INFO_CAMTITLE_ON"));
		} else {
			returnValue = false;
		}

		if (infoMap.get("INFO_EVENTICON_ON") != null) {
			ITX.infoEventIconOn = Validator.stringToInt(infoMap
					.get("INFO_EVENTICON_ON"));
		} else {
			returnValue = false;
		}

		if (infoMap.get("INFO_EXISTDISK") != null) {
			ITX.infoExistDisk = Validator.stringToInt(infoMap
					.get("INFO_EXISTDISK"));
		} else {
			returnValue = false;
		}

		DEBUG("End isSetDVRInfo returnValue : " + returnValue);

		return returnValue;
	}

	/**
	 * Reset Authority info(DVR->Application).
	 * 
	 * @param conn
	 *            : Connection
	 * @return int
	 */
	public int checkPermission(Connection conn) {
		int returnValue = SUCCESS_TO_CONNECT;

		DEBUG("Start checkPermission");

		// A new SetupController is made for each request; no state is kept between calls.
		SetupController setupCtrl = new SetupController();

		// Authority status
		Map<String, String> map = setupCtrl
				.getUserAuthoritySetup(conn.getHost(), conn.getHttpPort(),
						conn.getUserId(), conn.getUserPw());

		returnValue = Integer.valueOf(checkResponse(map));

		// On any failure the flags are cleared, so hasAuthority then denies everything.
		if (returnValue == SUCCESS_TO_CONNECT) {
			this.setUserAuthority(map);
		} else {
			this.initUserAuthority();
		}

		DEBUG("End checkPermission returnValue : " + returnValue);

		return returnValue;
	}

	/**
	 * Get MAC address returned in System Setup.
	 * 
	 * @param conn
	 *            : Connection
	 * @return String
	 */
	private String getMacAddress(Connection conn) {
		// Stays null unless the system setup reply both succeeds and contains macaddr.
		String returnValue = null;
		SetupController setupCtrl = new SetupController();

		DEBUG("Start getMacAddress");

		// Setup
		Map<String, String> map = setupCtrl
				.getSystemSetup(conn.getHost(), conn.getHttpPort(),
						conn.getUserId(), conn.getUserPw());

		int response = Integer.valueOf(checkResponse(map));

		if (response == SUCCESS_TO_CONNECT) {
			returnValue = map.get("macaddr");
		}

		DEBUG("End getMacAddress");

		return returnValue;
	}

	/**
	 * GET Live Status information returned in Live Status XML.
	 * 
	 * @param conn
	 *            : Connection
	 * @return int
	 */
	private int getLiveStatus(Connection conn) {
		int returnValue = SUCCESS_TO_CONNECT;
		LiveController liveCtrl = new LiveController();

		DEBUG("Start getLiveStatus");

		// Live status
		Map<String, String> map = liveCtrl.liveStatus(
				conn.getHost(), conn.getHttpPort(), conn.getUserId(),
				conn.getUserPw());

		// The result is the reply's code, or FAIL_TO_CONNECT when a required live field is missing
		// or the follow-up steps fail.
		returnValue = Integer.valueOf(checkResponse(map));

		if (returnValue == SUCCESS_TO_CONNECT) {
			// Collects field failures without stopping, so every following step still runs and
			// updates ITX.
			boolean isSuccess = true;

			// All eleven authority keys must be present to take the flags from the live reply;
			// otherwise a separate authority setup request is made.
			if (map.get("login_group") != null && map.get("archman") != null
					&& map.get("archusr") != null && map.get("ptzman") != null
					&& map.get("ptzusr") != null
					&& map.get("remoteman") != null
					&& map.get("remoteusr") != null
					&& map.get("setupman") != null
					&& map.get("setupusr") != null
					&& map.get("searchman") != null
					&& map.get("searchusr") != null) {
				this.setUserAuthority(map);
			} else {
				if (checkPermission(conn) != SUCCESS_TO_CONNECT) {
					isSuccess = false;
				}
			}

			if (map.get("act_vloss") != null) {
				// Channel count equals the act_vloss length, one character per channel. Example:
				// "0101" gives 4 channels and actVloss {"0","1","0","1"}.
				ITX.infoDVRChannel = map.get("act_vloss").length();

				// Each array is reallocated only when the channel count changes, so titles and
				// covert flags survive a call with the same count. A new array starts with nulls
				// or zeros.
				if (ITX.actVloss == null) {
					ITX.actVloss = new String[ITX.infoDVRChannel];
				} else if (ITX.actVloss.length != ITX.infoDVRChannel) {
					ITX.actVloss = new String[ITX.infoDVRChannel];
				}

				if (ITX.infoCamTitle == null) {
					ITX.infoCamTitle = new String[ITX.infoDVRChannel];
				} else if (ITX.infoCamTitle.length != ITX.infoDVRChannel) {
					ITX.infoCamTitle = new String[ITX.infoDVRChannel];
				}

				if (ITX.infoCovertCh == null) {
					ITX.infoCovertCh = new int[ITX.infoDVRChannel];
				} else if (ITX.infoCovertCh.length != ITX.infoDVRChannel) {
					ITX.infoCovertCh = new int[ITX.infoDVRChannel];
				}

				for (int i = 0; i < ITX.infoDVRChannel; i++) {
					ITX.actVloss[i] = Character.toString(map.get("act_vloss")
							.charAt(i));
				}
			} else {
				isSuccess = false;
			}

			// If any counter differs from its cached value, info.js is reloaded. Long.parseLong
			// throws NumberFormatException on a non-numeric counter.
			boolean isSysdbChanged = false;

			if (map.get("sysdb_cam_title") != null) {
				if (ITX.sysdbCamTitle != Long.parseLong(map
						.get("sysdb_cam_title"))) {
					isSysdbChanged = true;
				}
			} else {
				isSuccess = false;
			}

			if (map.get("sysdb_covert") != null) {
				if (ITX.sysdbCovert != Long.parseLong(map
						.get("sysdb_covert"))) {
					isSysdbChanged = true;
				}
			} else {
				isSuccess = false;
			}

			if (map.get("sysdb_tzone") != null) {
				if (ITX.sysdbTzone != Long.parseLong(map
						.get("sysdb_tzone"))) {
					isSysdbChanged = true;
				}
			} else {
				isSuccess = false;
			}

			if (map.get("curr_gmttime") != null) {
				ITX.curr_gmttime = Long.parseLong(map.get("curr_gmttime"));
			} else {
				isSuccess = false;
			}

			// The cached counters are updated only after a successful info.js load, so a failed
			// load is tried again on the next live status.
			if (isSysdbChanged) {
				if (isSetDVRInfo(conn)) {
					// Update Sysdb values. A counter missing from the reply keeps its cached value.
					if (map.get("sysdb_cam_title") != null) {
						ITX.sysdbCamTitle = Long.parseLong(map
								.get("sysdb_cam_title"));
					}
					if (map.get("sysdb_covert") != null) {
						ITX.sysdbCovert = Long.parseLong(map
								.get("sysdb_covert"));
					}
					if (map.get("sysdb_tzone") != null) {
						ITX.sysdbTzone = Long.parseLong(map
								.get("sysdb_tzone"));
					}

				} else {
					isSuccess = false;
				}
			}

			if (!isSuccess) {
				returnValue = FAIL_TO_CONNECT;
			}
		} else {
			logger.error("Fail to connect live.status : "
					+ map.get("response_status_code"));
			logger.error("Fail to connect live.status : "
					+ map.get("return_code"));

			// A failed live status clears the authority flags, so stale permissions cannot pass
			// hasAuthority.
			this.initUserAuthority();
		}

		DEBUG("End getLiveStatus returValue : " + returnValue);

		return returnValue;
	}

	/**
	 * get DVR's authority initialization.
	 */
	private void initUserAuthority() {
		// hasAuthority grants a flag only when it equals 1, and a null group denies everything.
		// loginUser is not reset here.
		ITX.loginGroup = null;
		ITX.archMan = 0;
		ITX.archUsr = 0;
		ITX.ptzMan = 0;
		ITX.ptzUsr = 0;
		ITX.remoteMan = 0;
		ITX.remoteUsr = 0;
		ITX.setupMan = 0;
		ITX.setupUsr = 0;
		ITX.searchMan = 0;
		ITX.searchUsr = 0;
	}

	/**
	 * get DVR's authority.
	 */
	private void setUserAuthority(Map<String, String> map) {
		// Absent keys keep the previous ITX values.
		if (map.get("login_usr") != null) {
			ITX.loginUser = map.get("login_usr");
		}
		if (map.get("login_group") != null) {
			ITX.loginGroup = map.get("login_group");
		}
		if (map.get("archusr") != null) {
			ITX.archUsr = Validator.stringToInt(map.get("archusr"));
		}
		if (map.get("archman") != null) {
			ITX.archMan = Validator.stringToInt(map.get("archman"));
		}
		if (map.get("ptzusr") != null) {
			ITX.ptzUsr = Validator.stringToInt(map.get("ptzusr"));
		}
		if (map.get("ptzman") != null) {
			ITX.ptzMan = Validator.stringToInt(map.get("ptzman"));
		}
		// Only the two remote flags default to 1 when absent, so remote viewing is allowed unless
		// the reply says otherwise.
		if (map.get("remoteusr") != null) {
			ITX.remoteUsr = Validator.stringToInt(map.get("remoteusr"));
		} else {
			ITX.remoteUsr = 1;
		}
		if (map.get("remoteman") != null) {
			ITX.remoteMan = Validator.stringToInt(map.get("remoteman"));
		} else {
			ITX.remoteMan = 1;
		}
		if (map.get("setupusr") != null) {
			ITX.setupUsr = Validator.stringToInt(map.get("setupusr"));
		}
		if (map.get("setupman") != null) {
			ITX.setupMan = Validator.stringToInt(map.get("setupman"));
		}
		if (map.get("searchusr") != null) {
			ITX.searchUsr = Validator.stringToInt(map.get("searchusr"));
		}
		if (map.get("searchman") != null) {
			ITX.searchMan = Validator.stringToInt(map.get("searchman"));
		}
	}

	/**
	 * Check requested authority is available or not.
	 * 
	 * @param userAuthToCheck
	 *            : int - Authority needs to check
	 * 
	 * @return boolean - true when the logged-in group has the authority,
	 *         false otherwise
	 */
	public boolean hasAuthority(int userAuthToCheck) {
		// ADMIN or "2" gets every authority. MANAGER or "1" uses the manager flags, and USER or
		// "0" uses the user flags. In both cases the remote flag must be 1 before anything else is
		// granted. Any other group is denied.
		boolean returnValue = true;

		DEBUG("Start hasAuthority");
		if (ITX.loginGroup == null) {
			returnValue = false;
		} else if (ITX.loginGroup.equals("ADMIN")
				|| ITX.loginGroup.equals("2")) {
			// Administrator Authority
			returnValue = true;
		} else if (ITX.loginGroup.equals("MANAGER")
				|| ITX.loginGroup.equals("1")) {
			// Example: group "1", remoteMan 1 and ptzMan 0; a PTZ_AUTHORITY check returns false.
			if (ITX.remoteMan == 1) {

				switch (userAuthToCheck) {
				case REMOTE_AUTHORITY:
					returnValue = true;
					break;
				case ARCHIVE_AUTHORITY:
					if (ITX.archMan == 1) {
						returnValue = true;
					} else {
						returnValue = false;
					}
					break;
				case PTZ_AUTHORITY:
					if (ITX.ptzMan == 1) {
						returnValue = true;
					} else {
						returnValue = false;
					}
					break;
				case SEARCH_AUTHORITY:
					if (ITX.searchMan == 1) {
						returnValue = true;
					} else {
						returnValue = false;
					}
					break;
				case SETUP_AUTHORITY:
					if (ITX.setupMan == 1) {
						returnValue = true;
					} else {
						returnValue = false;
					}
					break;
				default:
					returnValue = false;
					break;
				}

			} else {
				returnValue = false;
			}
		} else if (ITX.loginGroup.equals("USER") || ITX.loginGroup.equals("0")) {
			if (ITX.remoteUsr == 1) {

				switch (userAuthToCheck) {
				case REMOTE_AUTHORITY:
					returnValue = true;
					break;
				case ARCHIVE_AUTHORITY:
					if (ITX.archUsr == 1) {
						returnValue = true;
					} else {
						returnValue = false;
					}
					break;
				case PTZ_AUTHORITY:
					if (ITX.ptzUsr == 1) {
						returnValue = true;
					} else {
						returnValue = false;
					}
					break;
				case SEARCH_AUTHORITY:
					if (ITX.searchUsr == 1) {
						returnValue = true;
					} else {
						returnValue = false;
					}
					break;
				case SETUP_AUTHORITY:
					if (ITX.setupUsr == 1) {
						returnValue = true;
					} else {
						returnValue = false;
					}
					break;
				default:
					returnValue = false;
					break;
				}

			} else {
				returnValue = false;
			}
		} else {
			returnValue = false;
		}

		DEBUG("End hasAuthority returnValue : " + returnValue);

		return returnValue;
	}

	/**
	 * Get Current GMT time returned in Live Status XML.
	 * 
	 * @param conn
	 *            : Connection
	 * @return boolean
	 */
	public boolean isSetCurrGMTTime(Connection conn) {
		boolean returnValue = false;
		LiveController liveCtrl = new LiveController();

		// Live status
		Map<String, String> map = liveCtrl.liveStatus(
				conn.getHost(), conn.getHttpPort(), conn.getUserId(),
				conn.getUserPw());

		int response = Integer.valueOf(checkResponse(map));

		// Only curr_gmttime is refreshed. The result is false when the reply fails or lacks the
		// field, and the cached time is then kept.
		if (response == SUCCESS_TO_CONNECT && map.get("curr_gmttime") != null) {
			ITX.curr_gmttime = Long.parseLong(map.get("curr_gmttime"));
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Get Connection list from SQLite
	 * 
	 * @param rowId
	 *            : long
	 * @return Connection(null when no row is found)
	 */
	public Connection setConnection(long rowId) {
		// The database is opened and closed around the lookup. A rowId <= 0 skips the query and
		// returns the conn field as it stands.
		da.open();

		if (rowId > 0) {
			// Create connection info
			Cursor c = da.fetchConnection(rowId);

			// Reads the column values of the fetched row into the host, port and credential fields
			// before building the Connection.
			if (c != null && c.getCount() > 0) {
				dvrServerName = c.getString(c
						.getColumnIndexOrThrow("dvr_server_name"));
				url = c.getString(c.getColumnIndexOrThrow("url"));
				httpPort = c.getInt(c
						.getColumnIndexOrThrow("http_port"));
				rtspPort = c.getInt(c
						.getColumnIndexOrThrow("rtsp_port"));
				userId = c.getString(c
						.getColumnIndexOrThrow("user_id"));
				userPw = c.getString(c
						.getColumnIndexOrThrow("user_pw"));
				auto_login = c.getInt(c
						.getColumnIndexOrThrow("auto_login"));
				String mac = c.getString(c
						.getColumnIndexOrThrow("mac"));

				// Set connection info
				conn = new Connection(rowId, dvrServerName, url, httpPort,
						rtspPort, userId, userPw, auto_login, false, mac, -1,
						"m", ITX.DEFAULT_SSL);

				// Close Cursor value
				c.close();
			} else {
				if (c != null) {
					c.close();
				}
				// Null is stored in the field as well, so a later call with rowId <= 0 also
				// returns null.
				conn = null;
			}
		}

		da.close();

		return conn;
	}

	/**
	 * Order: stop any earlier proxy, set the network type, read SequriID from preferences, then
	 * initialize and start the proxy for the MAC address. Early exits return the local null, while
	 * success returns the conn field. ITX.macaddr is set even when the call fails.
	 */
	public Connection setConnectionForSequrinet(long rowId, String mac,
			String serverName, String userId, String userPw, int auto_login,
			int idx, String inputMode, int networkType) {

		ITX.macaddr = mac;

		// Stops the previous handle and clears isPdcRunning before a new proxy is configured.
		pdc_finalize();

		// Returned when no proxy connection can be made
		Connection conn = null;

		// Network type for the proxy
		Pdc.pdc_set_int(2, networkType);

		SharedPreferences setting = context.getSharedPreferences("PrefName",
				Context.MODE_PRIVATE);
		String sequriID = setting.getString("SequriID", "");

		// A missing or empty SequriID returns null before pdc_initialize; the earlier proxy has
		// already been finalized.
		if (sequriID == null || sequriID.equals("")) {
			return conn;
		}

		Pdc.pdc_set_string(2, sequriID);

		Pdc.pdc_initialize();

		try {
			// The handle is kept even when negative, and pdc_finalize later passes that same value
			// to pdc_proxy_stop.
			mHandle = Pdc.pdc_proxy_start(mac);

			Log.e("PDC Error", "mHandler:" + mHandle);
			if (mHandle < 0) {
				Log.e("mHandle Value", mHandle + " error");
				return conn;
			}

			// Overwrites the url and port fields with the proxy's values, so getRtspPort now
			// reports the proxy RTSP port.
			url = Pdc.pdc_proxy_get_ip(mHandle);
			httpPort = Pdc.pdc_proxy_get_http_port(mHandle);
			rtspPort = Pdc.pdc_proxy_get_rtsp_port(mHandle);

			// Set connection info
			this.conn = new Connection(rowId, serverName, url, httpPort,
					rtspPort, userId, userPw, auto_login, false, mac,
					idx, inputMode, ITX.DEFAULT_SSL);

			this.conn.setIsSequrinet(true);

			isPdcRunning = true;
		} catch (Exception ex) {
			Log.e("PDC Error", "PDC proxy");
			return conn;
		}

		return this.conn;
	}

	public void pdc_finalize() {
		try {
			// Cleared first so the flag reads false even if stopping or finalizing throws.
			isPdcRunning = false;

			Pdc.pdc_proxy_stop(mHandle);
			Pdc.pdc_finalize();
		} catch (Exception ex) {
			Log.e("PDC Error", "PDC finalize");
		}
	}

	public boolean getIsPdcRunning() {
		return isPdcRunning;
	}

	/**
	 * Validate Connection info.
	 * 
	 * @param conn
	 *            : Connection
	 * @return boolean
	 */
	public boolean validateConnection(Connection conn) {
		// Every check runs, and any single failure makes the result false. A null Connection fails
		// at once.
		boolean returnValue = true;

		if (conn == null) {
			returnValue = false;
		} else {
			if (conn.getDvrServerName() == null
					|| conn.getDvrServerName().equals("")) {
				returnValue = false;
			}

			if (conn.getHost() == null || conn.getHost().equals("")) {
				returnValue = false;
			}

			// Only negative ports are rejected, so port 0 passes. The RTSP port is not checked.
			if (conn.getHttpPort() < 0) {
				returnValue = false;
			}

			if (conn.getUserId() == null || conn.getUserId().equals("")) {
				returnValue = false;
			}

			if (conn.getUserPw() == null || conn.getUserPw().equals("")) {
				returnValue = false;
			}
		}
		return returnValue;
	}

	private void DEBUG(String msg) {
		if (ConnectController.USE_DEBUG) {
		}
	}
}
