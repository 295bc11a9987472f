/*
 * Reads server settings from the first line of /mpos/landimpos.ini on external storage into
 * Config's static fields, and writes GlobleData's UUID and login date to configfile2.ini under
 * Config.MPOS_FILEPATH. Both methods report failures only by printing the stack trace, so callers
 * cannot tell whether anything changed.
 */
package com.icbc.mpos.core;

import android.os.Environment;

import com.landicorp.icbc.mpos.core.util.DebugHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 配置文件ini的管理器
 */
public class ConfigFileHelper {

	private static BufferedReader in_ini = null;

	//configfile2.ini文件，包含UUID和签到时间
	private static final String CONFIGFILE_NAME = "configfile2.ini";

	private static String confString = null;

	/**
	 * 读取landimpos.ini文件
	 */
	public static void readLandiConfig() {
		String	landimposConfigFileName = Environment.getExternalStorageDirectory()+"/mpos/landimpos.ini";
		File landiConfigfile = new File(landimposConfigFileName);
		if (landiConfigfile.exists()) {
			try {
				in_ini = new BufferedReader(new FileReader(landiConfigfile));
				int rowNum=0;
				String rowString;
				// Every line is read but only the first is kept; an empty file leaves confString
				// at its value from any earlier call, or null, which makes trim throw into the
				// outer catch.
				while ((rowString = in_ini.readLine()) != null) {
					rowNum += 1;
					if (rowNum==1){
						confString=rowString;
					}
				}
				in_ini.close();

				//拆分首行String ，第二项为ip，第三项为port，第四项为是否SSL验证
				String conf[] = confString.trim().split("\\|\\|");
				try {
					// An ip field of 8 characters or fewer is skipped and the current ip kept.
					if (conf[1] != null && conf[1].length()>8) {
						Config.ip = conf[1];
					}
					if (conf[2] != null && conf[2].length()>0) {
						Config.port = Integer.parseInt(conf[2]);
					}
					// Read without a length check, so a line with fewer than four fields throws
					// and reaches the reset below.
					Config.SSL_FLAG = Integer.parseInt(conf[3]);
					// 第五、六项为更新服务器地址和端口
					if (conf.length > 5) {
						Config.upd_ip = conf[4];
						Config.upd_port = Integer.parseInt(conf[5]);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Resets ip, port and SSL_FLAG to fixed defaults, replacing any value already
					// taken from the line; upd_ip and upd_port keep whatever was set.
					Config.ip = "203.0.113.39";
					Config.port = 20444;
					Config.SSL_FLAG = 1;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}else{
			DebugHelper.d("ConfigFileHelp", "没有landimpos.ini");
		}

	}


	/**
	 * 将配置文件UUID和LoginDate写入config文件中
	 * 
	 */
	public static void writeConfig() {
		File configFile = new File(Config.MPOS_FILEPATH, CONFIGFILE_NAME);
		if (configFile.exists()) {
			// Deleting first means the append-mode writer still leaves only the new record, such
			// as uuid||loginDate||.
			configFile.delete();
		}

		BufferedWriter out;
		try {
			out = new BufferedWriter(new FileWriter(configFile, true)); // 追加写
			out.append(GlobleData.getGlobleData().getUuid()).append("||")
					.append(GlobleData.getGlobleData().getLoginDate())
					.append("||");
			out.flush();
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
